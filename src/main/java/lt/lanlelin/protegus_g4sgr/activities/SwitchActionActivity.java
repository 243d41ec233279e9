package lt.lanlelin.protegus_g4sgr.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import lt.lanlelin.protegus_g4sgr.AppPrefs;
import lt.lanlelin.protegus_g4sgr.ShortcutHelper;
import lt.lanlelin.protegus_g4sgr.SwitchWidget;
import lt.lanlelin.protegus_g4sgr.services.IntentServiceGetPgmStatus;
import lt.lanlelin.protegus_g4sgr.services.IntentServiceGetSwitchStatus;
import lt.lanlelin.protegus_g4sgr.services.IntentServiceSetSwitchStatus;

/**
 * Toggles the switch or PGM of a widget or shortcut: asks for its status, sends the opposite
 * state, then redraws the widget or shortcut. It has no screen of its own, only toasts.
 */
public class SwitchActionActivity extends Activity {
    private String shortcutId;
    private String type;
    private int widgetId;
    private int widgetType;
    private boolean stateSent = false;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (shortcutId.equals(intent.getStringExtra("shortcut_id"))) {
                onReply(intent);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        widgetId = intent.getIntExtra("widget_id", 0);
        widgetType = intent.getIntExtra("widget_type", 0);
        if ("handleWidget".equals(intent.getAction())) {
            shortcutId = intent.getIntExtra("item_id", 0) + (widgetType == 1 ? "|pgm|0" : "|switch|0");
        } else {
            shortcutId = intent.getStringExtra("shortcut_id");
        }
        type = shortcutId.split("\\|")[1];

        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("lt.protegus_g4sgr.BROADCAST"));
        Intent status = new Intent(this, type.equals("pgm") ? IntentServiceGetPgmStatus.class : IntentServiceGetSwitchStatus.class);
        status.putExtra("shortcut_id", shortcutId);
        status.putExtra("widget_id", widgetId);
        startService(status);
    }

    private void onReply(Intent reply) {
        if (reply.hasExtra("connection_error")) {
            close(AppPrefs.getInstance().getTranslation("mobileapp.errors.noConnection"));
        } else if (reply.hasExtra("request_error")) {
            close(AppPrefs.getInstance().getTranslation("mobileapp.errors.requestError"));
        } else if (reply.hasExtra("error") || !reply.hasExtra("is_on")) {
            close(reply.getStringExtra("error"));
        } else if (!stateSent) {
            stateSent = true;
            Intent set = new Intent(this, IntentServiceSetSwitchStatus.class);
            set.putExtra("pgm_id", reply.getIntExtra("pgm_id", 0));
            set.putExtra("system_id", reply.getIntExtra("system_id", 0));
            set.putExtra("is_on", !reply.getBooleanExtra("is_on", false));
            set.putExtra("widget_id", widgetId);
            set.putExtra("widget_type", widgetType);
            set.putExtra("shortcut_id", shortcutId);
            startService(set);
        } else {
            boolean on = reply.getBooleanExtra("is_on", false);
            int iconNumber = reply.getIntExtra("icon_number", 0);
            if (widgetId != 0) {
                SwitchWidget.updateWidgetState(this, widgetId, on, iconNumber);
            } else {
                new ShortcutHelper(this).updateShortcut(shortcutId, on, reply.getBooleanExtra("enabled", false), "",
                        String.valueOf(iconNumber), type, reply.getIntExtra("pgm_id", 0));
            }
            finish();
        }
    }

    private void close(String message) {
        if (message != null && !message.isEmpty()) {
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onDestroy();
    }
}
