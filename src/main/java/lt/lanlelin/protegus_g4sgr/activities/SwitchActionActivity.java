/*
 * Runs a two-step exchange with no screen of its own. It asks for the switch's or PGM's status,
 * sends the opposite state, then redraws a widget or shortcut from the second reply and finishes.
 * Replies are matched by shortcut id, and stateSent tells the first is_on reply from the second.
 */
package lt.lanlelin.protegus_g4sgr.activities;

import android.content.Intent;
import android.os.Bundle;

import lt.lanlelin.protegus_g4sgr.ShortcutHelper;
import lt.lanlelin.protegus_g4sgr.SwitchWidget;
import lt.lanlelin.protegus_g4sgr.services.IntentServiceGetPgmStatus;
import lt.lanlelin.protegus_g4sgr.services.IntentServiceGetSwitchStatus;
import lt.lanlelin.protegus_g4sgr.services.IntentServiceSetSwitchStatus;

/**
 * Toggles the switch or PGM of a widget or shortcut: asks for its status, sends the opposite
 * state, then redraws the widget or shortcut. It has no screen of its own, only toasts.
 */
public class SwitchActionActivity extends ServiceReplyActivity {
    private String shortcutId;
    private String type;
    private int widgetId;
    private int widgetType;
    /**
     * Set once the set request is out, so the next is_on reply is read as the result.
     */
    private boolean stateSent = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        widgetId = intent.getIntExtra("widget_id", 0);
        widgetType = intent.getIntExtra("widget_type", 0);
        if ("handleWidget".equals(intent.getAction())) {
            // Widget launches build the id from item_id: for item 12, widget type 1 gives
            // "12|pgm|0" and any other type gives "12|switch|0".
            shortcutId = intent.getIntExtra("item_id", 0) + (widgetType == 1 ? "|pgm|0" : "|switch|0");
        } else {
            shortcutId = intent.getStringExtra("shortcut_id");
        }
        // The middle part of the id picks the status service, so every shortcut id needs at least
        // one "|".
        type = shortcutId.split("\\|")[1];

        listen();
        Intent status = new Intent(this, type.equals("pgm") ? IntentServiceGetPgmStatus.class : IntentServiceGetSwitchStatus.class);
        status.putExtra("shortcut_id", shortcutId);
        status.putExtra("widget_id", widgetId);
        startService(status);
    }

    @Override
    protected void onReply(Intent reply) {
        // Replies carry the shortcut id they were asked for.
        if (!shortcutId.equals(reply.getStringExtra("shortcut_id")) || failed(reply)) {
            return;
        }
        // A reply without is_on ends the activity quietly.
        if (!reply.hasExtra("is_on")) {
            close(null);
        } else if (!stateSent) {
            stateSent = true;
            Intent set = new Intent(this, IntentServiceSetSwitchStatus.class);
            set.putExtra("pgm_id", reply.getIntExtra("pgm_id", 0));
            set.putExtra("system_id", reply.getIntExtra("system_id", 0));
            // The new state is the reverse of the reported one: is_on true sends false.
            set.putExtra("is_on", !reply.getBooleanExtra("is_on", false));
            set.putExtra("widget_id", widgetId);
            set.putExtra("widget_type", widgetType);
            set.putExtra("shortcut_id", shortcutId);
            startService(set);
        } else {
            boolean on = reply.getBooleanExtra("is_on", false);
            int iconNumber = reply.getIntExtra("icon_number", 0);
            // A widget launch redraws the widget. Otherwise the shortcut gets the new icon, and
            // the "" name keeps its label.
            if (widgetId != 0) {
                SwitchWidget.updateWidgetState(this, widgetId, on, iconNumber);
            } else {
                new ShortcutHelper(this).updateShortcut(shortcutId, on, reply.getBooleanExtra("enabled", false), "",
                        String.valueOf(iconNumber), type, reply.getIntExtra("pgm_id", 0));
            }
            finish();
        }
    }
}
