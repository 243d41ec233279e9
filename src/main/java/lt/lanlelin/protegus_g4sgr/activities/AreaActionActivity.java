/*
 * Runs a short screen that reads an area's status and then, through background services, changes
 * its state, bypasses failed zones or reacts to an alarm. A "status" reply fills areaId, systemId
 * and the PIN rule, and shows the buttons that apply. A state button sends "set", after a PIN if
 * one is required. A reply listing failed zones opens a bypass dialog, and the "bypass" reply
 * resends the state. A "set" or "react" reply leads to a "refresh" status request, which updates
 * any widgets of the area and closes the screen.
 */
package lt.lanlelin.protegus_g4sgr.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;

import lt.lanlelin.protegus_g4sgr.AppPrefs;
import lt.lanlelin.protegus_g4sgr.AreaWidget;
import lt.lanlelin.protegus_g4sgr.OnEditTextImeBackListener;
import lt.lanlelin.protegus_g4sgr.PinField;
import lt.lanlelin.protegus_g4sgr.R;
import lt.lanlelin.protegus_g4sgr.services.IntentServiceBypassZones;
import lt.lanlelin.protegus_g4sgr.services.IntentServiceGetAreaStatus;
import lt.lanlelin.protegus_g4sgr.services.IntentServiceReact;
import lt.lanlelin.protegus_g4sgr.services.IntentServiceSetAreaStatus;

/**
 * Area control for a widget or shortcut: arm, disarm, stay, sleep, bypass failed zones and react.
 * Every service echoes the "step" it was given, which tells their replies apart.
 */
public class AreaActionActivity extends ServiceReplyActivity implements OnEditTextImeBackListener {
    private String shortcutId;
    private int widgetId;
    private int areaId;
    private int systemId;
    private boolean askForPin;
    private String pendingState;
    private String pin = "";
    private PinField pinField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_area_action);
        Intent intent = getIntent();
        widgetId = intent.getIntExtra("widget_id", 0);
        // Widget launches carry no shortcut id, so one is built from the item id: item 42 gives
        // "42|area|0".
        shortcutId = intent.hasExtra("shortcut_id") ? intent.getStringExtra("shortcut_id") : intent.getIntExtra("item_id", 0) + "|area|0";

        pinField = findViewById(R.id.area_pin);
        pinField.setOnEditTextImeBackListener(this);
        pinField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, android.view.KeyEvent event) {
                // Only the keyboard's Done action confirms the PIN; other actions get the default
                // handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    confirmPin(view.getText().toString());
                    return true;
                }
                return false;
            }
        });
        // Each button stores its state code, from "3" for arm to "6" for sleep. These are the same
        // codes that getStateIcon draws.
        setStateButton(R.id.button_arm, "3");
        setStateButton(R.id.button_disarm, "4");
        setStateButton(R.id.button_stay, "5");
        setStateButton(R.id.button_sleep, "6");
        findViewById(R.id.button_react).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startService(new Intent(AreaActionActivity.this, IntentServiceReact.class)
                        .putExtra("system_id", systemId).putExtra("area_id", areaId).putExtra("step", "react"));
            }
        });

        // Listening starts before the first request so the reply cannot arrive unheard.
        listen();
        requestStatus("status");
    }

    private void setStateButton(int buttonId, final String state) {
        findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pendingState = state;
                // When a PIN is required, the state waits in pendingState until confirmPin.
                // Otherwise it is sent at once with the current pin, which may still be empty.
                if (askForPin) {
                    pinField.setVisibility(View.VISIBLE);
                    pinField.requestFocus();
                } else {
                    sendState();
                }
            }
        });
    }

    private void requestStatus(String step) {
        startService(new Intent(this, IntentServiceGetAreaStatus.class)
                .putExtra("shortcut_id", shortcutId).putExtra("widget_id", widgetId).putExtra("step", step));
    }

    private void confirmPin(String text) {
        // A PIN entered before any state button was pressed is ignored, since nothing says which
        // state to send.
        if (pendingState == null) {
            return;
        }
        // A PIN shorter than four characters, such as "123", only shows the too-short message, so
        // the user can try again.
        if (text.length() < 4) {
            Toast.makeText(this, AppPrefs.getInstance().getTranslation("mobileapp.errors.pinTooShort"), Toast.LENGTH_LONG).show();
            return;
        }
        // The accepted PIN is kept, so a later bypass and the resent state use it too.
        pin = text;
        sendState();
    }

    @Override
    public void onImeBack(PinField field, String text) {
        confirmPin(text);
    }

    private void sendState() {
        // areaId is 0 until the first status reply fills it. The requested state code travels as
        // icon_number.
        startService(new Intent(this, IntentServiceSetAreaStatus.class)
                .putExtra("icon_number", pendingState)
                .putExtra("item_id", areaId)
                .putExtra("area_pin", pin)
                .putExtra("widget_id", widgetId)
                .putExtra("shortcut_id", shortcutId)
                .putExtra("step", "set"));
    }

    @Override
    protected void onReply(Intent reply) {
        // The area services echo the step they were given; other replies carry none.
        String step = reply.getStringExtra("step");
        // A reply without a step is not for this screen. A failed reply has already shown its
        // message and finished the activity.
        if (step == null || failed(reply)) {
            return;
        }
        // Failed zones are checked before the step, so the bypass dialog comes first whichever
        // request they answer.
        if (reply.hasExtra("area_failed_zones")) {
            showBypassDialog(reply.getStringExtra("area_failed_zones"));
        } else if (step.equals("status")) {
            showStatus(reply);
        } else if (step.equals("set")) {
            // After a change the status is read again as "refresh", and that reply ends the
            // activity.
            requestStatus("refresh");
        } else if (step.equals("bypass")) {
            sendState();
        } else if (step.equals("react")) {
            Toast.makeText(this, AppPrefs.getInstance().getTranslation("systems.notifications.reactMessage"), Toast.LENGTH_LONG).show();
            requestStatus("refresh");
        } else if (step.equals("refresh")) {
            // Only a widget launch redraws widgets. icon_number holds the area state as text and
            // is parsed into the number that refreshWidgetsForArea stores.
            if (widgetId != 0) {
                AreaWidget.refreshWidgetsForArea(this, reply.getIntExtra("area_id", 0), reply.getBooleanExtra("area_alarmed", false),
                        Integer.parseInt(reply.getStringExtra("icon_number")), reply.getBooleanExtra("area_bound_to_pgm", false),
                        reply.getBooleanExtra("pgm_enabled", false));
            }
            finish();
        }
    }

    private void showStatus(Intent reply) {
        areaId = reply.getIntExtra("area_id", 0);
        systemId = reply.getIntExtra("system_id", 0);
        askForPin = reply.getBooleanExtra("ask_for_pin", false);
        // Example: bound_to_pgm true with pgm_enabled false hides arm, disarm, stay and sleep, and
        // shows the disabled message. With bound_to_pgm false, arm and disarm show, and stay and
        // sleep also show unless no_stay_sleep_buttons is set.
        boolean pgmDisabled = reply.getBooleanExtra("area_bound_to_pgm", false) && !reply.getBooleanExtra("pgm_enabled", false);
        boolean staySleep = !pgmDisabled && !reply.getBooleanExtra("no_stay_sleep_buttons", false);
        // React appears only while the area is alarmed and the reply allows reacting.
        boolean react = reply.getBooleanExtra("area_alarmed", false) && reply.getBooleanExtra("can_react", false);

        TextView message = findViewById(R.id.area_message);
        message.setText(pgmDisabled ? AppPrefs.getInstance().getTranslation("mobileapp.errors.areaPgmDisabled") : "");
        findViewById(R.id.button_arm).setVisibility(pgmDisabled ? View.GONE : View.VISIBLE);
        findViewById(R.id.button_disarm).setVisibility(pgmDisabled ? View.GONE : View.VISIBLE);
        findViewById(R.id.button_stay).setVisibility(staySleep ? View.VISIBLE : View.GONE);
        findViewById(R.id.button_sleep).setVisibility(staySleep ? View.VISIBLE : View.GONE);
        findViewById(R.id.button_react).setVisibility(react ? View.VISIBLE : View.GONE);
    }

    /** Lists the zones that keep the area from arming; confirming bypasses them. */
    private void showBypassDialog(String failedZones) {
        final ArrayList<String> ids = new ArrayList<>();
        StringBuilder names = new StringBuilder();
        try {
            // Each zone object needs "id" and "name". For example,
            // [{"id":"5","name":"Door"},{"id":"7","name":"Hall"}] gives ids 5 and 7 and the
            // message "Door\nHall", with the last newline trimmed.
            JSONArray zones = new JSONArray(failedZones);
            for (int i = 0; i < zones.length(); i++) {
                ids.add(zones.getJSONObject(i).getString("id"));
                names.append(zones.getJSONObject(i).getString("name")).append('\n');
            }
        } catch (JSONException e) {
            // Malformed zone data closes the activity with the request error instead of showing a
            // partial list.
            close(AppPrefs.getInstance().getTranslation("mobileapp.errors.requestError"));
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle(AppPrefs.getInstance().getTranslation("systems.titles.bypassZones"))
                .setMessage(names.toString().trim())
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The bypass carries the same pin as the state change, and its "bypass"
                        // reply resends the pending state.
                        startService(new Intent(AreaActionActivity.this, IntentServiceBypassZones.class)
                                .putExtra("system_id", systemId)
                                .putExtra("area_id", areaId)
                                .putExtra("area_pin", pin)
                                .putExtra("zones_to_bypass", ids)
                                .putExtra("step", "bypass"));
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
