/*
 * Sends one on/off request for a switch (PGM) of one system to the API and reports the result to
 * in-app listeners through local broadcasts on the "lt.protegus_g4sgr.BROADCAST" action. The
 * incoming intent names the target and also the widget and shortcut that asked for the change, and
 * every broadcast echoes those ids so the receiver can find the control to update. The request
 * runs synchronously on the IntentService worker thread. A call ends in at most one broadcast: a
 * connection error, an HTTP error code, the new switch state, or a server-reported failure with
 * its first error message.
 */
package lt.lanlelin.protegus_g4sgr.services;

import android.support.v4.content.LocalBroadcastManager;

import android.app.IntentService;
import android.content.Intent;

import com.google.gson.Gson;

import java.util.Arrays;

import lt.lanlelin.protegus_g4sgr.api.ApiClient;
import lt.lanlelin.protegus_g4sgr.model.PgmResponse;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class IntentServiceSetSwitchStatus extends IntentService {

    /**
     * The string passed to super names the IntentService worker thread.
     */
    public IntentServiceSetSwitchStatus() {
        super("IntentServiceSetSwitchStatus");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        String shortcutId = intent.getStringExtra("shortcut_id");
        // Missing extras fall back to false or 0, so an intent without "pgm_id" sends a request
        // for pgm id 0.
        Boolean isOn = intent.getBooleanExtra("is_on", false);
        Integer pgmId = intent.getIntExtra("pgm_id", 0);
        Integer systemId = intent.getIntExtra("system_id", 0);
        Integer widgetId = intent.getIntExtra("widget_id", 0);
        int widgetType = intent.getIntExtra("widget_type", 0);

        String systemIdString = systemId.toString();
        // The wanted state travels as an integer, 1 for on and 0 for off, and the system id is
        // sent as its decimal string.
        Call<PgmResponse> call = ApiClient.getApi().updatePgmStatus(systemIdString, pgmId, isOn ? 1 : 0);
        Response<PgmResponse> response = null;
        try {
            // execute() blocks until the reply arrives, which is acceptable because onHandleIntent
            // runs off the main thread.
            response = call.execute();
        } catch (Exception e) {
            logMessage(e.getMessage());
            // A connection failure carries only the widget id, the shortcut id and the
            // connection_error flag. Response stays null, so the check below ends the work.
            Intent intentForBroadcast = new Intent("lt.protegus_g4sgr.BROADCAST")
                    .putExtra("widget_id", widgetId)
                    .putExtra("shortcut_id", shortcutId)
                    .putExtra("connection_error", true);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intentForBroadcast);
        }

        if (response == null)
            return;

        try {
            // A non-2xx reply sends the HTTP status as a string, for example "500", with no switch
            // state.
            if (!response.isSuccess()) {
                Intent intentForBroadcast = new Intent("lt.protegus_g4sgr.BROADCAST")
                        .putExtra("widget_id", widgetId)
                        .putExtra("shortcut_id", shortcutId)
                        .putExtra("request_error", Integer.toString(response.code()));
                LocalBroadcastManager.getInstance(this).sendBroadcast(intentForBroadcast);
                logMessage("Request failed");

                return;
            }

            PgmResponse pgmResponse = response.body();
            // The body has its own success flag, separate from the HTTP status, and it chooses
            // between the state and error broadcasts.
            if (pgmResponse.isSuccess()) {
                logMessage("success");

                // The pgm object is turned into JSON with Gson and parsed again so its fields can
                // be read by name. getInt throws if "on", "icon_number" or "enabled" is missing,
                // and the outer catch then logs without broadcasting.
                String jsonData = new Gson().toJson(pgmResponse.getPgm());
                JSONObject jsonDataObj = new JSONObject(jsonData);

                Integer on = jsonDataObj.getInt("on");
                Integer icon_number = jsonDataObj.getInt("icon_number");
                Integer enabled = jsonDataObj.getInt("enabled");

                Intent intentForBroadcast = new Intent("lt.protegus_g4sgr.BROADCAST")
                        .putExtra("icon_number", icon_number)
                        .putExtra("is_on", on == 1)
                        .putExtra("enabled", enabled == 1)
                        .putExtra("pgm_id", pgmId)
                        .putExtra("system_id", systemId)
                        .putExtra("shortcut_id", shortcutId)
                        .putExtra("widget_id", widgetId)
                        .putExtra("widget_type", widgetType);
                LocalBroadcastManager.getInstance(this).sendBroadcast(intentForBroadcast);
            } else {
                logMessage("Failed to change PGM status. " + Arrays.deepToString(pgmResponse.getErrors()));
                Intent intentForBroadcast = new Intent("lt.protegus_g4sgr.BROADCAST")
                        .putExtra("widget_id", widgetId)
                        .putExtra("pgm_id", pgmId)
                        .putExtra("system_id", systemId)
                        .putExtra("shortcut_id", shortcutId);

                // Errors form an array of arrays. Only the first message of the first group is
                // forwarded, and only when both levels are non-empty, so a reply with errors [[]]
                // broadcasts no "error" extra.
                if (pgmResponse.getErrors().length > 0 && pgmResponse.getErrors()[0].length > 0) {
                    intentForBroadcast.putExtra("error", pgmResponse.getErrors()[0][0]);
                }

                LocalBroadcastManager.getInstance(this).sendBroadcast(intentForBroadcast);
            }
        } catch (Exception e) {
            // A failure while reading the body, such as a null body or a JSON field that is
            // missing, is only logged and sends no broadcast.
            logMessage(e.getMessage());
        }
    }

    private void logMessage(String message) {
    }
}
