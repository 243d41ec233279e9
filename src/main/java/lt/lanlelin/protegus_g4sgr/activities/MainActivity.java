/*
 * Hosts the portal page in one fragment. On each creation it queues five background jobs, covering
 * translations, ids, push registration, switch icons and shortcut sync; the sync job gets the
 * app's current shortcut ids.
 */
package lt.lanlelin.protegus_g4sgr.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.CookieSyncManager;

import lt.lanlelin.protegus_g4sgr.ShortcutHelper;
import lt.lanlelin.protegus_g4sgr.fragments.MainActivityFragment;
import lt.lanlelin.protegus_g4sgr.services.IntentServiceGCMRegistration;
import lt.lanlelin.protegus_g4sgr.services.IntentServiceGetSwitchIcons;
import lt.lanlelin.protegus_g4sgr.services.IntentServiceGetTranslation;
import lt.lanlelin.protegus_g4sgr.services.IntentServiceSetId;
import lt.lanlelin.protegus_g4sgr.services.IntentServiceSyncShortcuts;

/** Shows the portal in MainActivityFragment, at the notification's "path" when one is given. */
public class MainActivity extends Activity {
    private static final String PORTAL = "https://m.guardweb.example/";
    private MainActivityFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ProtegusWebViewClient syncs cookies through CookieSyncManager.getInstance().
        CookieSyncManager.createInstance(this);

        if (savedInstanceState == null) {
            String path = getIntent().getStringExtra("path");
            // A leading slash is dropped before the path is joined to the portal base, so
            // "/events" and "events" open the same page.
            String url = path == null ? PORTAL : PORTAL + (path.startsWith("/") ? path.substring(1) : path);
            fragment = MainActivityFragment.newInstance(url);
            getFragmentManager().beginTransaction().add(android.R.id.content, fragment, "main").commit();
        } else {
            // After recreation the fragment manager already holds the fragment, so it is found by
            // its "main" tag instead of being added a second time.
            fragment = (MainActivityFragment) getFragmentManager().findFragmentByTag("main");
        }

        IntentServiceGetTranslation.enqueueTranslations(new Intent(), this);
        IntentServiceSetId.enqueueSetId(this, new Intent());
        IntentServiceGCMRegistration.enqueueWork(new Intent("action_register_to_gcm_and_send_token"), this);
        IntentServiceGetSwitchIcons.enqueueSwitchIcons(new Intent(), this);
        // The sync job is given the ids of the enabled pinned and dynamic shortcuts, in "<item
        // id>|<type>|<user id>" form.
        IntentServiceSyncShortcuts.enqueueSync(new Intent().putExtra("shortcuts", new ShortcutHelper(this).getShortcutIds()), this);
    }

    @Override
    public void onBackPressed() {
        // Back presses are handed to the fragment instead of closing the activity directly.
        fragment.onBackPressed();
    }
}
