/*
 * Sends a react request for one area of one system and reports the result on
 * "lt.protegus_g4sgr.BROADCAST". Every broadcast echoes the caller's "step" extra, so the receiver
 * can tell which step it answers. Success sends only "step", and failures add "error" or
 * "request_error". Any exception, whether network or otherwise, is reported with the fixed error
 * text "App error".
 */
package lt.lanlelin.protegus_g4sgr.services;

import android.support.v4.content.LocalBroadcastManager;

import android.app.IntentService;
import android.content.Intent;

import lt.lanlelin.protegus_g4sgr.api.ApiClient;
import lt.lanlelin.protegus_g4sgr.model.BasicResponse;

import retrofit2.Call;
import retrofit2.Response;

public class IntentServiceReact extends IntentService {
    public IntentServiceReact() {
        super("IntentServiceReact");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            // Missing ids default to 0, and the request is still sent with them.
            int system_id = intent.getIntExtra("system_id", 0);
            int area_id = intent.getIntExtra("area_id", 0);
            // step is passed back unchanged in every broadcast, even when it is null.
            String step = intent.getStringExtra("step");

            Call<BasicResponse> call = ApiClient.getApi().reactArea(system_id, area_id);
            Response<BasicResponse> response = null;

            try {
                // execute blocks until the reply arrives, which is allowed because onHandleIntent
                // runs off the main thread.
                response = call.execute();

                if (response.isSuccess()) {
                    BasicResponse react_result = response.body();

                    // A 2xx reply can still report failure in its body, and that error text is
                    // forwarded as "error".
                    if (react_result.isSuccess()) {
                        Intent alarm_off_cancel_broadcast = new Intent("lt.protegus_g4sgr.BROADCAST");
                        alarm_off_cancel_broadcast.putExtra("step", step);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(alarm_off_cancel_broadcast);
                    } else {
                        log("Failed react. " + react_result.getError());
                        Intent error_broadcast = new Intent("lt.protegus_g4sgr.BROADCAST");
                        error_broadcast.putExtra("error", react_result.getError());
                        error_broadcast.putExtra("step", step);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(error_broadcast);
                    }
                } else {
                    // Request error
                    Intent request_error_broadcast = new Intent("lt.protegus_g4sgr.BROADCAST")
                            .putExtra("step", step)
                            .putExtra("request_error", Integer.toString(response.code()));
                    LocalBroadcastManager.getInstance(this).sendBroadcast(request_error_broadcast);
                }
            } catch (Exception e) {
                // A null message skips the log, but the broadcast below is still sent.
                if(e.getMessage() != null) {
                    log("Failed to react. " + e.getMessage());
                }
                Intent error_broadcast = new Intent("lt.protegus_g4sgr.BROADCAST");
                error_broadcast.putExtra("error", "App error");
                error_broadcast.putExtra("step", step);
                LocalBroadcastManager.getInstance(this).sendBroadcast(error_broadcast);
            }

        }
    }

    // Logging is disabled.
    private void log(String msg) {}
}
