package lt.lanlelin.protegus_g4sgr;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lt.lanlelin.protegus_g4sgr.activities.AreaActionActivity;
import lt.lanlelin.protegus_g4sgr.activities.SwitchActionActivity;
import lt.lanlelin.protegus_g4sgr.model.OperationResult;

/**
 * The app's shortcuts to switches, PGMs and areas. A shortcut id is "<item id>|<type>|<user id>".
 * App shortcuts exist from API 25; pinning them from the app needs API 26.
 */
@TargetApi(Build.VERSION_CODES.N_MR1)
public class ShortcutHelper {
    private final Context context;

    public ShortcutHelper(Context context) {
        this.context = context;
    }

    private ShortcutManager manager() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1 ? context.getSystemService(ShortcutManager.class) : null;
    }

    /** The app's pinned and dynamic shortcuts that are still enabled. */
    private List<ShortcutInfo> shortcuts() {
        List<ShortcutInfo> result = new ArrayList<>();
        ShortcutManager manager = manager();
        if (manager != null) {
            List<ShortcutInfo> all = new ArrayList<>(manager.getPinnedShortcuts());
            all.addAll(manager.getDynamicShortcuts());
            for (ShortcutInfo info : all) {
                if (info.isEnabled()) {
                    result.add(info);
                }
            }
        }
        return result;
    }

    public String[] getShortcutIds() {
        List<String> ids = new ArrayList<>();
        for (ShortcutInfo info : shortcuts()) {
            ids.add(info.getId());
        }
        return ids.toArray(new String[0]);
    }

    /** Pins the shortcut that the page's /shortcut/add link describes with id, type, name and user. */
    public OperationResult addShortcut(String url) {
        Uri uri = Uri.parse(url);
        String id = uri.getQueryParameter("id");
        String type = uri.getQueryParameter("type");
        String name = uri.getQueryParameter("name");
        String user = uri.getQueryParameter("user");
        ShortcutManager manager = manager();
        if (id == null || type == null || name == null || user == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                || manager == null || !manager.isRequestPinShortcutSupported()) {
            return new OperationResult(false, AppPrefs.getInstance().getTranslation("mobileapp.errors.shortcutNotAvailable"));
        }

        String shortcutId = id + "|" + type + "|" + user;
        boolean area = type.equals("area");
        Intent intent = new Intent(context, area ? AreaActionActivity.class : SwitchActionActivity.class)
                .setAction(Intent.ACTION_VIEW)
                .putExtra("shortcut_id", shortcutId);
        if (area || type.equals("pgm")) {
            intent.putExtra(area ? "area_id" : "pgm_id", Integer.parseInt(id));
        }
        ShortcutInfo info = new ShortcutInfo.Builder(context, shortcutId)
                .setShortLabel(name)
                .setIcon(Icon.createWithResource(context, area ? AreaWidget.getStateIcon("", false) : R.drawable.icon_pgm_off))
                .setIntent(intent)
                .build();
        manager.requestPinShortcut(info, null);
        return new OperationResult(true, shortcutId);
    }

    /** Takes a shortcut id, or the page's /shortcut/remove?shortcut_id=... link. */
    public void removeShortcut(String shortcut) {
        String shortcutId = shortcut.contains("shortcut_id=") ? Uri.parse(shortcut).getQueryParameter("shortcut_id") : shortcut;
        ShortcutManager manager = manager();
        if (manager == null || shortcutId == null) {
            return;
        }
        List<String> ids = Collections.singletonList(shortcutId);
        manager.disableShortcuts(ids);
        manager.removeDynamicShortcuts(ids);
    }

    /** Removes the shortcuts of the user that the page's /user/delete/<user id> link deletes. */
    public void removeUserShortcuts(String url) {
        String userId = Uri.parse(url).getLastPathSegment();
        for (ShortcutInfo info : shortcuts()) {
            String[] parts = info.getId().split("\\|");
            if (parts.length == 3 && parts[2].equals(userId)) {
                removeShortcut(info.getId());
            }
        }
    }

    /**
     * Redraws a shortcut for its new state: an area's state icon ("on" meaning alarmed), or a
     * switch's downloaded icon. An empty name keeps the label. id is kept under pgm_id or area_id.
     */
    public void updateShortcut(String shortcutId, boolean on, boolean enabled, String name, String iconNumber, String type, Integer id) {
        ShortcutManager manager = manager();
        for (ShortcutInfo info : shortcuts()) {
            if (!info.getId().equals(shortcutId)) {
                continue;
            }
            boolean area = "area".equals(type);
            Icon icon = area ? Icon.createWithResource(context, AreaWidget.getStateIcon(iconNumber, on)) : switchIcon(on, iconNumber);
            Intent intent = new Intent(info.getIntent()).putExtra(area ? "area_id" : "pgm_id", id);
            ShortcutInfo updated = new ShortcutInfo.Builder(context, shortcutId)
                    .setShortLabel(name == null || name.isEmpty() ? info.getShortLabel() : name)
                    .setIcon(icon)
                    .setIntent(intent)
                    .build();
            manager.updateShortcuts(Collections.singletonList(updated));
        }
    }

    /** Updates every shortcut whose extras hold idKey equal to id, as a pushed message asks. */
    public void updateShortcut(int id, boolean on, boolean enabled, String iconNumber, String idKey, String type) {
        for (ShortcutInfo info : shortcuts()) {
            Intent intent = info.getIntent();
            if (intent != null && intent.getIntExtra(idKey, 0) == id) {
                updateShortcut(info.getId(), on, enabled, "", iconNumber, type, id);
            }
        }
    }

    /** files/switch_icons/<iconNumber>/on|off/icon.png, as SwitchWidget draws it, else the bundled one. */
    private Icon switchIcon(boolean on, String iconNumber) {
        File file = new File(context.getFilesDir(), "switch_icons/" + iconNumber + (on ? "/on" : "/off") + "/icon.png");
        Bitmap bitmap = file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
        if (bitmap != null) {
            return Icon.createWithBitmap(bitmap);
        }
        return Icon.createWithResource(context, on ? R.drawable.icon_pgm_on : R.drawable.icon_pgm_off);
    }
}
