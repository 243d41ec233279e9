/*
 * Fetches the current status of one pgm output from the API on the IntentService worker thread and
 * reports the outcome as a local broadcast on "lt.protegus_g4sgr.BROADCAST". The pgm id is the
 * first of three "|"-separated parts of the "shortcut_id" extra, and the second part must be
 * "pgm"; any other shape queries id "0". A connection failure, an unsuccessful HTTP code, a body
 * that reports failure and a full status each send a different broadcast, told apart by their
 * extras. When no widget id is given, ShortcutHelper redraws the shortcut before the status
 * broadcast goes out.
 */
package lt.lanlelin.protegus_g4sgr.services;

import android.support.v4.content.LocalBroadcastManager;

import android.app.IntentService;
import android.content.Intent;

import lt.lanlelin.protegus_g4sgr.ShortcutHelper;
import lt.lanlelin.protegus_g4sgr.api.ApiClient;
import lt.lanlelin.protegus_g4sgr.model.PgmStatus;

import retrofit2.Call;
import retrofit2.Response;

public class IntentServiceGetPgmStatus extends IntentService {
    public IntentServiceGetPgmStatus() {
        super("IntentServiceGetPgmStatus");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String shortcut_id = intent.getStringExtra("shortcut_id");
            // When the extra is absent it defaults to 0, and 0 is then taken to mean the caller is
            // a shortcut rather than a widget, which decides whether ShortcutHelper is called
            // below.
            Integer widget_id = intent.getIntExtra("widget_id", 0);

            String pgm_id = "0";
            // split takes a regex, so the bar is escaped. For example, "12|pgm|x" gives three
            // parts and pgm_id "12", and "12|switch|x" returns without a request. "12" alone has
            // one part, so the request goes out for id "0".
            String[] split = shortcut_id.split("\\|");
            if (split.length == 3) {
                pgm_id = split[0];

                if (! split[1].contentEquals("pgm")) {
                    // Shortcut is not for a pgm.
                    return;
                }
            }

            log("Getting current status of pgm " + shortcut_id);

            Call<PgmStatus> call = ApiClient.getApi().getPgmStatus(pgm_id);
            Response<PgmStatus> response = null;

            try {
                // execute blocks until the reply arrives, which is allowed here because
                // onHandleIntent runs off the main thread.
                response = call.execute();
            } catch (Exception e) {
                e.getMessage();
                // response stays null on this path, so the null check below returns right after
                // this broadcast and no second message is sent.
                Intent connection_error_broadcast = new Intent("lt.protegus_g4sgr.BROADCAST")
                        .putExtra("widget_id", widget_id)
                        .putExtra("shortcut_id", shortcut_id)
                        .putExtra("connection_error", true);
                LocalBroadcastManager.getInstance(this).sendBroadcast(connection_error_broadcast);
            }

            if (response == null) {
                return;
            }

            try {
                // isSuccess is true for a 2xx HTTP code. The body then carries its own success
                // flag, which is checked next.
                if (response.isSuccess()) {
                    log("Pgm status received, updating icon.");
                    PgmStatus pgm_status = response.body();

                    // A 2xx reply can still report failure in the body, and then only the body's
                    // error text is sent.
                    if (pgm_status.isSuccess()) {
                        boolean is_on = pgm_status.isOn();
                        boolean is_enabled =  pgm_status.isEnabled();
                        String pgm_name =  pgm_status.getName();
                        String icon_number =  pgm_status.getIcon();
                        Integer pgm_id_result =  pgm_status.getPgmId();
                        Integer system_id =  pgm_status.getSystemId();

                        // Update shortcut icon
                        if(widget_id == 0) {
                            // Only shortcut callers get their icon redrawn here. Widgets receive
                            // the same data through the broadcast below.
                            ShortcutHelper sc_helper = new ShortcutHelper(getApplicationContext());
                            sc_helper.updateShortcut(shortcut_id, is_on, is_enabled, pgm_name, icon_number, "pgm", pgm_id_result);
                        }

                        // Status received
                        Intent status_changed_broadcast = new Intent("lt.protegus_g4sgr.BROADCAST")
                                .putExtra("icon_number", icon_number)
                                .putExtra("is_on", is_on)
                                .putExtra("enabled", is_enabled)
                                .putExtra("pgm_id", pgm_id_result)
                                .putExtra("system_id", system_id)
                                .putExtra("widget_id", widget_id)
                                .putExtra("shortcut_id", shortcut_id)
                                .putExtra("widget_type", 1);
                        // widget_type 1 marks this as a pgm result, and the switch status service
                        // sends 0 with the same set of extras.
                        LocalBroadcastManager.getInstance(this).sendBroadcast(status_changed_broadcast);
                    } else {
                        // Status not received
                        Intent status_not_changed_broadcast = new Intent("lt.protegus_g4sgr.BROADCAST")
                                .putExtra("widget_id", widget_id)
                                .putExtra("shortcut_id", shortcut_id)
                                .putExtra("error", pgm_status.getError());
                        LocalBroadcastManager.getInstance(this).sendBroadcast(status_not_changed_broadcast);
                    }
                } else {
                    // Request error
                    Intent request_error_broadcast = new Intent("lt.protegus_g4sgr.BROADCAST")
                            .putExtra("widget_id", widget_id)
                            .putExtra("shortcut_id", shortcut_id)
                            .putExtra("request_error", Integer.toString(response.code()));
                    // The HTTP code goes out as text, for example 404 becomes "404".
                    LocalBroadcastManager.getInstance(this).sendBroadcast(request_error_broadcast);
                }
            } catch (Exception e) { e.getMessage(); }
        }
    }

    // Logging is disabled.
    private void log(String msg) {}
}
