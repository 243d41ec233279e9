/*
 * Sends one zone-bypass request on a worker thread and reports the outcome as at most one local
 * broadcast with action lt.protegus_g4sgr.BROADCAST. The incoming intent supplies the system id,
 * area id, PIN, the zone ids and a "step" tag that is echoed back to receivers. Each zone id goes
 * into the request map with the value "on". The broadcast carries connection_error when the
 * blocking call throws, request_error with the HTTP code when the status is not a success, and
 * otherwise only the step, plus the body's error text when the body reports failure.
 */
package lt.lanlelin.protegus_g4sgr.services;

import android.support.v4.content.LocalBroadcastManager;

import android.app.IntentService;
import android.content.Intent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import lt.lanlelin.protegus_g4sgr.api.ApiClient;
import lt.lanlelin.protegus_g4sgr.model.BypassResponse;

import retrofit2.Call;
import retrofit2.Response;

public class IntentServiceBypassZones extends IntentService {
    public IntentServiceBypassZones() {
        super("IntentServiceBypassZones");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        // Missing ids default to 0 and are passed to the API unchanged.
        int system_id = intent.getIntExtra("system_id", 0);
        int area_id = intent.getIntExtra("area_id", 0);
        String area_pin = intent.getStringExtra("area_pin");
        String step = intent.getStringExtra("step");

        ArrayList<String> bypassIds = intent.getStringArrayListExtra("zones_to_bypass");

        // Keyed by zone id, so a duplicate id in the list collapses into one entry.
        Map<String, String> zoneIds = new HashMap<>();

        for (String id : bypassIds) {
            zoneIds.put(id, "on");
        }

        Call<BypassResponse> c = ApiClient.getApi().bypassZones(system_id, area_id, area_pin, zoneIds);

        Response<BypassResponse> response = null;
        try {
            response = c.execute();
        } catch (Exception ex) {
            logMessage(ex.getMessage());
            Intent databroadcast = new Intent("lt.protegus_g4sgr.BROADCAST")
                    .putExtra("step", step)
                    .putExtra("connection_error", true);

            LocalBroadcastManager.getInstance(this).sendBroadcast(databroadcast);
        }
        // Null only after the call threw, and the connection error has then already been
        // broadcast.
        if (response == null) {
            return;
        }
        try {
            if (response.isSuccess()) {
                BypassResponse results = response.body();
                Intent intentBroadcast = new Intent("lt.protegus_g4sgr.BROADCAST");
                intentBroadcast.putExtra("step", step);

                if (!results.isSuccess()) {
                    intentBroadcast.putExtra("error", results.getError());
                }
                LocalBroadcastManager.getInstance(this).sendBroadcast(intentBroadcast);
            } else {
                Intent databroadcast = new Intent("lt.protegus_g4sgr.BROADCAST")
                        .putExtra("step", step)
                        .putExtra("request_error", Integer.toString(response.code()));

                LocalBroadcastManager.getInstance(this).sendBroadcast(databroadcast);
                logMessage("Request failed");
            }
        } catch (Exception ex) {
            logMessage(ex.getMessage());
        }
    }

    private void logMessage(String message) {
        // Logging is a no-op.
    }


}
