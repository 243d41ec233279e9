/*
 * Fetches the switch list with one blocking API call on the IntentService worker thread and
 * replies with one local broadcast whose extra tells the outcome. The HTTP status is checked first
 * and the body's own success flag second.
 */
package lt.lanlelin.protegus_g4sgr.services;

import android.support.v4.content.LocalBroadcastManager;

import android.app.IntentService;
import android.content.Intent;

import lt.lanlelin.protegus_g4sgr.api.ApiClient;
import lt.lanlelin.protegus_g4sgr.model.SwitchListResponse;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Loads the switch list and replies on "lt.protegus_g4sgr.SWITCH_LIST" with "list",
 * "error_not_logged_in", "request_error" or "connection_error".
 */
public class IntentServiceGetSwitchList extends IntentService {
    public IntentServiceGetSwitchList() {
        super("IntentServiceGetSwitchList");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            log("Begin");

            Call<SwitchListResponse> call = ApiClient.getApi().getSwitchPgmList();
            Response<SwitchListResponse> response = null;

            try {
                // execute blocks until the reply arrives, which is allowed because onHandleIntent
                // runs off the main thread.
                response = call.execute();
                // An unsuccessful HTTP response sends its code, and an exception connection_error.
                if (response.isSuccess()) {
                    log("Switches received.");
                    SwitchListResponse list = response.body();

                    // A 2xx reply can still report failure in its body, and that case is answered
                    // with the login flag instead of a list.
                    if (list.isSuccess()) { // is a success
                        log("Is a success");
                        Intent intent_list = new Intent("lt.protegus_g4sgr.SWITCH_LIST");
                        intent_list.putExtra("list", list.getSwitches());
                        LocalBroadcastManager.getInstance(this).sendBroadcast(intent_list);
                    } else { // is a failure
                        log("Is a failure");
                        Intent intent_not_logged_in = new Intent("lt.protegus_g4sgr.SWITCH_LIST");
                        // The value placed here is the body's isLoggedIn() result as it is, not
                        // its inverse.
                        intent_not_logged_in.putExtra("error_not_logged_in", list.isLoggedIn());
                        LocalBroadcastManager.getInstance(this).sendBroadcast(intent_not_logged_in);
                    }
                } else {
                    // The code is sent as text, for example 500 becomes "500".
                    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("lt.protegus_g4sgr.SWITCH_LIST")
                            .putExtra("request_error", Integer.toString(response.code())));
                }
            } catch (Exception e) {
                e.getMessage();
                // Any exception in the try lands here, not only a network failure. One thrown
                // while reading the body is also reported as connection_error.
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("lt.protegus_g4sgr.SWITCH_LIST")
                        .putExtra("connection_error", true));
            }

        }
    }

    // Logging is disabled.
    private void log(String msg) {}
}
