/*
 * Fetches the area list from the API on a worker thread and answers with one local broadcast whose
 * action is lt.protegus_g4sgr.AREA_LIST. The broadcast carries the areas under "list" when the
 * body reports success, or "error_not_logged_in" with the body's logged-in value when it does not.
 * On a non-success HTTP status it carries "request_error" with the code, and when the call or the
 * handling throws it carries "connection_error".
 */
package lt.lanlelin.protegus_g4sgr.services;

import android.support.v4.content.LocalBroadcastManager;

import android.app.IntentService;
import android.content.Intent;

import lt.lanlelin.protegus_g4sgr.api.ApiClient;
import lt.lanlelin.protegus_g4sgr.model.AreaListResponse;

import retrofit2.Call;
import retrofit2.Response;

public class IntentServiceGetAreaList extends IntentService {
    public IntentServiceGetAreaList() {
        super("IntentServiceGetAreaList");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        // The intent's extras are never read, since the request takes no parameters.
        Call<AreaListResponse> c = ApiClient.getApi().getAreaList();
        try {
            Response<AreaListResponse> response = c.execute();
            if (response.isSuccess()) {
                AreaListResponse areaList = response.body();
                if (areaList.isSuccess()) {
                    Intent localIntent = new Intent("lt.protegus_g4sgr.AREA_LIST");
                    localIntent.putExtra("list", areaList.getAreas());
                    LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
                } else {
                    Intent intentBroadcast = new Intent("lt.protegus_g4sgr.AREA_LIST");
                    intentBroadcast.putExtra("error_not_logged_in", areaList.isLoggedIn());
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intentBroadcast);
                }
            } else {
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("lt.protegus_g4sgr.AREA_LIST")
                        .putExtra("request_error", Integer.toString(response.code())));
            }
        } catch (Exception ex) {
            ex.getMessage();
            // Any exception in this block is reported as a connection error, including one raised
            // while reading the body.
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("lt.protegus_g4sgr.AREA_LIST")
                    .putExtra("connection_error", true));
        }
    }

}
