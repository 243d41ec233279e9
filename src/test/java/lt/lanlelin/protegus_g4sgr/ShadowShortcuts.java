/*
 * A Robolectric shadow of ShortcutManager. disableShortcuts sets FLAG_DISABLED on each pinned
 * shortcut whose id is in the list, then calls the base shadow's handling, so tests can see which
 * shortcuts were disabled.
 */
package lt.lanlelin.protegus_g4sgr;

import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowShortcutManager;

import java.util.List;

/** Marks disabled pinned shortcuts as Android does; Robolectric's shadow leaves them enabled. */
@Implements(ShortcutManager.class)
public class ShadowShortcuts extends ShadowShortcutManager {
    @Implementation
    @Override
    protected void disableShortcuts(List<String> ids) {
        // Ids not among the pinned shortcuts are passed to the base call without being flagged.
        for (ShortcutInfo info : getPinnedShortcuts()) {
            if (ids.contains(info.getId())) {
                info.addFlags(ShortcutInfo.FLAG_DISABLED);
            }
        }
        super.disableShortcuts(ids);
    }
}
