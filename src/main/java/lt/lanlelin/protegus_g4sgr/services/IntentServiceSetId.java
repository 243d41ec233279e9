/*
 * Registers this device with the API by sending its Android ID with two "name:value" info strings,
 * then marks AppContext as having sent it. It runs as JobIntentService work with job id 3, queued
 * through enqueueSetId. Only a 2xx reply whose body reports success sets the flag, and every other
 * outcome is only logged, so the flag stays as it was.
 */
package lt.lanlelin.protegus_g4sgr.services;

import android.support.v4.app.JobIntentService;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import lt.lanlelin.protegus_g4sgr.AppContext;
import lt.lanlelin.protegus_g4sgr.api.ApiClient;
import lt.lanlelin.protegus_g4sgr.model.DeviceIdResponse;

import retrofit2.Call;
import retrofit2.Response;

public class IntentServiceSetId extends JobIntentService {
    public IntentServiceSetId() {
    }

    @Override
    protected void onHandleWork(Intent intent) {
        this.handleIntent(intent);
    }

    protected void handleIntent(Intent intent) {
        if (intent != null) {
            log("Siunciamas irenginio ID...");

            // Settings.Secure.ANDROID_ID is the platform's per-device id string, read through the
            // content resolver.
            String device_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID); // Randamas irenginio ID

            log("ID yra : " + device_id);

            String[] info = new String[2];
            // Shortcut support is reported from API 25 (N_MR1), the level that added
            // ShortcutManager, so older devices send "no".
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                info[0] = "shortcuts_supported:yes";
            } else {
                info[0] = "shortcuts_supported:no";
            }
            info[1] =  "device_type:android";

            Call<DeviceIdResponse> call = ApiClient.getApi().setDeviceId(device_id, info);
            Response<DeviceIdResponse> response = null;
            try {
                response = call.execute();
                if (response.isSuccess()) {
                    DeviceIdResponse result = response.body();
                    if (result.isSuccess()) {
                        // The flag is set only when an AppContext instance exists; without one, a
                        // successful send is not recorded and nothing else marks it.
                        if(AppContext.getInstance()!=null) {
                            AppContext.getInstance().setDeviceIdSent(true);
                        }
                        log("Irenginio ID sekmingai nusiustas.");
                    } else {
                        log("Irenginio ID nebuvo priimtas.");
                    }
                } else {
                    log("Nepavyko nusiusti irenginio ID. Nepavyko uzklausa.");
                }
            } catch (Exception e) {
                if (e.getMessage() == null) {
                    log("Nepavyko nusiusti irenginio ID. Klaidos teksto nera.");
                } else {
                    log("Nepavyko nusiusti irenginio ID: " + e.getMessage());
                }
            }
        }
    }

    public static void enqueueSetId(Context context, Intent work){
        // Note the argument order: this method takes the context first, while the other enqueue
        // helpers shown take the intent first.
        JobIntentService.enqueueWork(context, IntentServiceSetId.class, 3, work);
    }

    // Logging is disabled.
    private void log(String msg) {}
}
