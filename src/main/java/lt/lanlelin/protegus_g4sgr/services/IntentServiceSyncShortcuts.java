/*
 * Sends the app's current shortcut ids to the backend together with the device's Android ID, then
 * removes each shortcut the backend lists as deletable. Callers queue the work through
 * enqueueSync. JobIntentService then calls onHandleWork on a background thread, which hands the
 * intent to syncShortcuts, where the blocking network call runs. Failures at any stage are only
 * logged and nothing is retried.
 */
package lt.lanlelin.protegus_g4sgr.services;

import android.support.v4.app.JobIntentService;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import lt.lanlelin.protegus_g4sgr.ShortcutHelper;
import lt.lanlelin.protegus_g4sgr.api.ApiClient;
import lt.lanlelin.protegus_g4sgr.model.SyncShortcutsResponse;

import retrofit2.Call;
import retrofit2.Response;

public class IntentServiceSyncShortcuts extends JobIntentService {
    @Override
    protected void onHandleWork(Intent intent) {
        this.syncShortcuts(intent);
    }

    protected void syncShortcuts(Intent intent) {
        if (intent == null) {
            return;
        }

        // If the intent has no "shortcuts" extra this is null, and it is passed to the API call as
        // it is.
        String[] shortcuts = intent.getStringArrayExtra("shortcuts");
        // The settings ANDROID_ID value serves as the device token that identifies this device to
        // the backend.
        String deviceToken = Settings.Secure.getString(this.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        Call<SyncShortcutsResponse> call = ApiClient.getApi().syncShortcuts(shortcuts, deviceToken);
        try {
            Response<SyncShortcutsResponse> response = call.execute();

            // The HTTP status is checked first, and a non-2xx reply ends the sync without changes.
            // The body's own success flag is checked next.
            if (response.isSuccess()) {
                this.logMessage("Synchronization successful on the backend.");
                SyncShortcutsResponse parsedResponse = response.body();

                if (parsedResponse.isSuccess()) {
                    this.logMessage("Is a success");
                    for (String shortcutId : parsedResponse.getDeletable()) {
                        // A new ShortcutHelper is created for every deletable id, using the
                        // application context rather than the service.
                        ShortcutHelper sHelper = new ShortcutHelper(getApplicationContext());
                        sHelper.removeShortcut(shortcutId);
                    }
                } else {
                    this.logMessage("Is a failure");
                }
            }
        } catch (Exception e) {
            if (e.getMessage() != null) {
                this.logMessage(e.getMessage());
            } else {
                this.logMessage("Nepavyko sinchronizuoti shortcutu. Klaidos tekstas negautas.");
            }
        }
    }

    public static void enqueueSync(Intent work, Context context) {
        // JobIntentService needs the same job id, here 5, on every enqueue for this service class.
        JobIntentService.enqueueWork(context, IntentServiceSyncShortcuts.class, 5, work);
    }

    private void logMessage(String message) {
    }
}
