/*
 * Fetches the current status of one area for a home-screen shortcut or widget and broadcasts the
 * result on action lt.protegus_g4sgr.BROADCAST. The area id is taken from a pipe-separated
 * shortcut id and the status call runs as a blocking call. On success, the shortcut icon is
 * refreshed through ShortcutHelper when no widget id was given. Receivers then get either the full
 * status (ids, icon number, and the PIN, alarm, reaction, password and PGM flags) or an error, a
 * request_error HTTP code or a connection_error flag, mostly tagged with the widget id, shortcut
 * id and step that were passed in.
 */
package lt.lanlelin.protegus_g4sgr.services;

import android.support.v4.content.LocalBroadcastManager;

import android.app.IntentService;
import android.content.Intent;

import lt.lanlelin.protegus_g4sgr.ShortcutHelper;
import lt.lanlelin.protegus_g4sgr.api.ApiClient;
import lt.lanlelin.protegus_g4sgr.model.AreaStatus;

import retrofit2.Call;
import retrofit2.Response;

public class IntentServiceGetAreaStatus extends IntentService {

    public IntentServiceGetAreaStatus() {
        super("IntentServiceGetAreaStatus");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        String shortcutId = intent.getStringExtra("shortcut_id");
        // A value of 0 means the request came from a shortcut rather than from a widget. That is
        // the case in which the shortcut icon is updated below.
        int appWidgetId = intent.getIntExtra("widget_id", 0);
        String step = intent.getStringExtra("step");
        // A shortcut id such as "12|area|x" splits into three pieces and gives area "12". Any
        // other piece count leaves the area id at "0". A three-piece id whose middle piece is not
        // "area" ends the work with no broadcast.
        String [] splitpiece = shortcutId.split("\\|");
        String areaId = "0";

        if (splitpiece.length==3) {
            areaId = splitpiece[0];
            String type = splitpiece[1];
            if (!type.contentEquals("area")) {
                return;
            }
        }
        logMessage("Getting current status of area " + shortcutId);
        Call<AreaStatus> c = ApiClient.getApi().getAreaStatus(areaId);
        Response<AreaStatus> response = null;
        try {
            response = c.execute();
        } catch (Exception ex) {
            ex.getMessage();
            Intent databroadcast = new Intent("lt.protegus_g4sgr.BROADCAST")
                    .putExtra("widget_id", appWidgetId)
                    .putExtra("shortcut_id", shortcutId)
                    .putExtra("step", step)
                    .putExtra("connection_error", true);
            LocalBroadcastManager.getInstance(this).sendBroadcast(databroadcast);
        }
        // Null only when the call threw, and the connection error has then already been sent.
        if (response == null) {
            return;
        }
        try {
            if (response.isSuccess()) {
                AreaStatus areaStatus;
                logMessage("Area status received, updating icon.");

                areaStatus = response.body();
                if (areaStatus.isSuccess()) {
                    String areaName = areaStatus.getName();
                    Integer systemId = areaStatus.getSystemId();
                    Integer statusAreaId = areaStatus.getAreaId();
                    String iconNumber = areaStatus.getStatus();
                    // Only shortcut requests update the icon here; widget requests get only the
                    // broadcast.
                    if (appWidgetId == 0) {
                        new ShortcutHelper(getApplicationContext()).updateShortcut(shortcutId, areaStatus.isAlarmed(), false, areaName, iconNumber, "area", statusAreaId);
                    }
                    // This fixed type of 2 is sent with every successful status broadcast.
                    int widgetType = 2;
                    Intent intentBroadcast = new Intent("lt.protegus_g4sgr.BROADCAST");
                    intentBroadcast.putExtra("area_id", statusAreaId);
                    intentBroadcast.putExtra("system_id", systemId);
                    intentBroadcast.putExtra("widget_id", appWidgetId);
                    intentBroadcast.putExtra("shortcut_id", shortcutId);
                    intentBroadcast.putExtra("icon_number", iconNumber);
                    intentBroadcast.putExtra("widget_type", widgetType);
                    intentBroadcast.putExtra("ask_for_pin", areaStatus.isAskForPin());
                    intentBroadcast.putExtra("no_stay_sleep_buttons", areaStatus.isNoStaySleepButtons());
                    intentBroadcast.putExtra("step", step);
                    intentBroadcast.putExtra("area_alarmed", areaStatus.isAlarmed());
                    intentBroadcast.putExtra("can_react", areaStatus.isCanReact());
                    intentBroadcast.putExtra("app_password", areaStatus.isUsePassword());
                    // The API returns these two values as integers, and only a value of exactly 1
                    // counts as true.
                    intentBroadcast.putExtra("area_bound_to_pgm", areaStatus.getBoundToPgm() == 1);
                    intentBroadcast.putExtra("pgm_enabled", areaStatus.getPgmEnabled() == 1);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intentBroadcast);

                } else {
                    logMessage("Failed to get area status. " + areaStatus.getError());
                    Intent intentBroadcast = new Intent("lt.protegus_g4sgr.BROADCAST");
                    intentBroadcast.putExtra("widget_id", appWidgetId);
                    intentBroadcast.putExtra("shortcut_id", shortcutId);
                    intentBroadcast.putExtra("error", areaStatus.getError());
                    intentBroadcast.putExtra("step", step);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intentBroadcast);
                }
            } else {
                Intent databroadcast = new Intent("lt.protegus_g4sgr.BROADCAST")
                        .putExtra("widget_id", appWidgetId)
                        .putExtra("shortcut_id", shortcutId)
                        .putExtra("step", step)
                        .putExtra("request_error", Integer.toString(response.code()));

                LocalBroadcastManager.getInstance(this).sendBroadcast(databroadcast);

            }
        } catch (Exception ex) {
            logMessage(ex.getMessage());
            // Any exception while handling the response is reported as the generic "App error"
            // with only the step attached, without the widget or shortcut id.
            Intent intentBroadcast = new Intent("lt.protegus_g4sgr.BROADCAST");
            intentBroadcast.putExtra("error", "App error");
            intentBroadcast.putExtra("step", step);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intentBroadcast);
        }
    }

    private void logMessage(String message) {
        // Logging is a no-op.
    }


}
