/*
 * Fetches one switch's current status and reports it on "lt.protegus_g4sgr.BROADCAST" together
 * with the widget and shortcut ids, so the receiver can match it to its view. The switch id is the
 * first of three "|"-separated parts of the "shortcut_id" extra, and the second part must be
 * "switch"; other shapes query id "0". Results are split into connection error, HTTP request
 * error, failure reported by the body, and full status. For a full status with no widget id,
 * ShortcutHelper redraws the shortcut first.
 */
package lt.lanlelin.protegus_g4sgr.services;

import android.support.v4.content.LocalBroadcastManager;

import android.app.IntentService;
import android.content.Intent;

import lt.lanlelin.protegus_g4sgr.ShortcutHelper;
import lt.lanlelin.protegus_g4sgr.api.ApiClient;
import lt.lanlelin.protegus_g4sgr.model.SwitchStatus;

import retrofit2.Call;
import retrofit2.Response;

public class IntentServiceGetSwitchStatus extends IntentService {
    public IntentServiceGetSwitchStatus() {
        super("IntentServiceGetSwitchStatus");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String shortcut_id = intent.getStringExtra("shortcut_id");
            // When the extra is absent it defaults to 0, which marks a shortcut caller and enables
            // the icon redraw below.
            Integer widget_id = intent.getIntExtra("widget_id", 0);

            String switch_id = "0";
            // split takes a regex, so the bar is escaped. For example, "5|switch|x" gives
            // switch_id "5", "5|pgm|x" returns without a request, and "5" alone queries id "0".
            String[] split = shortcut_id.split("\\|");
            if (split.length == 3) {
                switch_id = split[0];

                if (! split[1].contentEquals("switch")) {
                    // Shortcut is not for a switch.
                    return;
                }
            }

            log("Getting current status of switch " + shortcut_id);

            Call<SwitchStatus> call = ApiClient.getApi().getSwitchStatus(switch_id);
            Response<SwitchStatus> response = null;

            try {
                // execute blocks until the reply arrives, which is allowed because onHandleIntent
                // runs off the main thread.
                response = call.execute();
            } catch (Exception e) {
                log(e.getMessage());
                // response stays null on this path, so the null check below returns after this
                // broadcast without sending a second one.
                Intent connection_error_broadcast = new Intent("lt.protegus_g4sgr.BROADCAST")
                        .putExtra("widget_id", widget_id)
                        .putExtra("shortcut_id", shortcut_id)
                        .putExtra("connection_error", true);
                LocalBroadcastManager.getInstance(this).sendBroadcast(connection_error_broadcast);
            }

            if (response == null) {
                return;
            }

            // Any exception while reading the body is reported as a request error.
            try {
                // isSuccess is true for a 2xx HTTP code. The body's own success flag is checked
                // after it.
                if (response.isSuccess()) {
                    log("Status received, updating icon.");
                    SwitchStatus switch_status = response.body();

                    if (switch_status.isSuccess()) {
                        boolean is_on = switch_status.isOn();
                        boolean is_enabled =  switch_status.isEnabled();
                        String switch_name =  switch_status.getName();
                        String icon_number =  switch_status.getIcon();
                        // The status carries a pgm id, which is passed to ShortcutHelper and sent
                        // under "pgm_id", the same as in the pgm status service.
                        Integer pgm_id =  switch_status.getPgmId();
                        Integer system_id =  switch_status.getSystemId();

                        // Update shortcut icon
                        if(widget_id == 0) {
                            ShortcutHelper sc_helper = new ShortcutHelper(getApplicationContext());
                            sc_helper.updateShortcut(shortcut_id, is_on, is_enabled, switch_name, icon_number, "switch", pgm_id);
                        }

                        // Status received
                        Intent status_changed_broadcast = new Intent("lt.protegus_g4sgr.BROADCAST")
                                .putExtra("icon_number", icon_number)
                                .putExtra("is_on", is_on)
                                .putExtra("enabled", is_enabled)
                                .putExtra("pgm_id", pgm_id)
                                .putExtra("system_id", system_id)
                                .putExtra("widget_id", widget_id)
                                .putExtra("shortcut_id", shortcut_id)
                                .putExtra("widget_type", 0);
                        // widget_type 0 marks a switch result, and the pgm status service sends 1
                        // with the same set of extras.
                        LocalBroadcastManager.getInstance(this).sendBroadcast(status_changed_broadcast);
                    } else {
                        // Status not received
                        Intent status_not_changed_broadcast = new Intent("lt.protegus_g4sgr.BROADCAST")
                                .putExtra("widget_id", widget_id)
                                .putExtra("shortcut_id", shortcut_id)
                                .putExtra("error", switch_status.getError());
                        LocalBroadcastManager.getInstance(this).sendBroadcast(status_not_changed_broadcast);
                    }
                } else {
                    // Request error
                    Intent request_error_broadcast = new Intent("lt.protegus_g4sgr.BROADCAST")
                            .putExtra("widget_id", widget_id)
                            .putExtra("shortcut_id", shortcut_id)
                            .putExtra("request_error", Integer.toString(response.code()));
                    // The HTTP code goes out as text, for example 403 becomes "403".
                    LocalBroadcastManager.getInstance(this).sendBroadcast(request_error_broadcast);
                }
            } catch (Exception e) {
                log(e.getMessage());
                // response is non-null here, so code() can be read. A 2xx reply whose body could
                // not be handled therefore reaches the receiver as a request_error such as "200".
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("lt.protegus_g4sgr.BROADCAST")
                        .putExtra("widget_id", widget_id)
                        .putExtra("shortcut_id", shortcut_id)
                        .putExtra("request_error", Integer.toString(response.code())));
            }
        }
    }

    // Logging is disabled.
    private void log(String msg) {}
}
