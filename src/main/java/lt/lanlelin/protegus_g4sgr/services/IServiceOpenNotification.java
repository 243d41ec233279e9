/*
 * Relays a tapped notification to the main screen. When the incoming intent carries a "path"
 * extra, it starts MainActivity with that path and a flag that marks the start as coming from a
 * notification; otherwise it does nothing.
 */
package lt.lanlelin.protegus_g4sgr.services;

import android.app.IntentService;
import android.content.Intent;

import lt.lanlelin.protegus_g4sgr.activities.MainActivity;
import lt.lanlelin.protegus_g4sgr.util.AppLogger;

public class IServiceOpenNotification extends IntentService {
    public IServiceOpenNotification() {
        super("IServiceOpenNotif");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null && intent.hasExtra("path")) {
            AppLogger.log(false, "IServiceOpenNotif", "starting MainActivity");
            String path = intent.getStringExtra("path");

            Intent launchNotifActivity = new Intent(this, MainActivity.class);
            launchNotifActivity.putExtra("path", path);
            launchNotifActivity.putExtra("path_from_notification", true);
            // Needed because the activity is started from a service context, which has no task of
            // its own.
            launchNotifActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(launchNotifActivity);
        }
    }
}
