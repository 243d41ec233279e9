/*
 * Changes an area's status with a PIN and reports the outcome on "lt.protegus_g4sgr.BROADCAST",
 * echoing the caller's "step". A network failure sends connection_error and stops, and an HTTP
 * failure sends request_error. A body that reports failure sends either its failed zones or its
 * error text, and success sends only "step". Exceptions while handling the response are only
 * logged, so in that case the receiver gets no broadcast.
 */
package lt.lanlelin.protegus_g4sgr.services;

import android.support.v4.content.LocalBroadcastManager;

import android.app.IntentService;
import android.content.Intent;

import lt.lanlelin.protegus_g4sgr.api.ApiClient;
import lt.lanlelin.protegus_g4sgr.model.ArmResult;

import retrofit2.Call;
import retrofit2.Response;

public class IntentServiceSetAreaStatus extends IntentService {
    public IntentServiceSetAreaStatus() { super("IntentServiceSetAreaStatus"); }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            // The requested status is taken from the "icon_number" extra and sent to the API as
            // the new state.
            String new_area_status = intent.getStringExtra("icon_number");
            String shortcut_id = intent.getStringExtra("shortcut_id");
            // widget_id and shortcut_id are added only to the connection and request error
            // broadcasts, not to the success or body-failure ones.
            Integer widget_id = intent.getIntExtra("widget_id", 0);
            // The area id comes from "item_id" and defaults to 0 when absent.
            Integer area_id = intent.getIntExtra("item_id", 0);
            String area_pin = intent.getStringExtra("area_pin");
            String step = intent.getStringExtra("step");

            Response<ArmResult> response = null;
            // The area id is sent as text, for example 12 becomes "12".
            Call<ArmResult> call = ApiClient.getApi().setAreaStatus(area_id.toString(), area_pin, new_area_status);

            try {
                // execute blocks until the reply arrives, which is allowed because onHandleIntent
                // runs off the main thread.
                response = call.execute();
            } catch (Exception e) {
                if(e.getMessage() != null) { log(e.getMessage()); }
                Intent connection_error_broadcast = new Intent("lt.protegus_g4sgr.BROADCAST")
                        .putExtra("widget_id", widget_id)
                        .putExtra("shortcut_id", shortcut_id)
                        .putExtra("step", step)
                        .putExtra("connection_error", true);
                LocalBroadcastManager.getInstance(this).sendBroadcast(connection_error_broadcast);
            }

            // response is null only after the catch above has sent connection_error, so returning
            // here avoids a second broadcast.
            if (response == null) {
                return;
            }

            try {
                if (response.isSuccess()) {
                    ArmResult result = response.body();

                    // A 2xx reply can still report failure in its body, and it is then sorted into
                    // zone failures or plain errors.
                    if (result.isSuccess()) {
                        log("success");
                        Intent arm_success_broadcast = new Intent("lt.protegus_g4sgr.BROADCAST");
                        arm_success_broadcast.putExtra("step", step);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(arm_success_broadcast);
                    } else {
                        String failed_zones = result.getFailedZones();
                        // Only the exact text "[]" or no field counts as no failed zones. Anything
                        // else, e.g. "[3]", is reported as zones instead of the error text.
                        if (failed_zones != null && !failed_zones.contentEquals("[]")) {
                            Intent area_failed_broadcast = new Intent("lt.protegus_g4sgr.BROADCAST")
                                .putExtra("step", step)
                                .putExtra("area_failed_zones", failed_zones);
                            LocalBroadcastManager.getInstance(this).sendBroadcast(area_failed_broadcast);
                        } else {
                            log("Failed to change Area status. " + result.getError());
                            Intent arm_error_broadcast = new Intent("lt.protegus_g4sgr.BROADCAST");
                            arm_error_broadcast.putExtra("error", result.getError());
                            arm_error_broadcast.putExtra("step", step);
                            LocalBroadcastManager.getInstance(this).sendBroadcast(arm_error_broadcast);
                        }
                    }
                } else {
                    // Request error
                    Intent request_error_broadcast = new Intent("lt.protegus_g4sgr.BROADCAST")
                            .putExtra("widget_id", widget_id)
                            .putExtra("shortcut_id", shortcut_id)
                            .putExtra("step", step)
                            .putExtra("request_error", Integer.toString(response.code()));
                    LocalBroadcastManager.getInstance(this).sendBroadcast(request_error_broadcast);
                    log("Request failed");
                }
            } catch (Exception e) {
                // This is reached, for example, when the body cannot be read. Nothing is broadcast
                // on this path.
                if(e.getMessage() != null) {
                    log(e.getMessage());
                }
            }

        }
    }

    // Logging is disabled.
    private void log(String msg) {}
}
