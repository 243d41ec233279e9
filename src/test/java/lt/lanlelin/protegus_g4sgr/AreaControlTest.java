/*
 * Drives AreaActionActivity the way a user would, opened from an area widget tap or a pinned area
 * shortcut, and checks what reaches the Harness portal and what the app shows. Each step that may
 * start services or jobs is followed by Harness.runStartedWork, because the activity's portal
 * requests only run when that work is drained. The tests rely on differing areas: 11 arms with a
 * PIN, 12 is in alarm, 13 has a zone that must be bypassed, and 21 has its PGM disabled.
 */
package lt.lanlelin.protegus_g4sgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

import lt.lanlelin.protegus_g4sgr.activities.AreaActionActivity;
import lt.lanlelin.protegus_g4sgr.services.IntentServiceGetTranslation;

/** Area control, opened from an area widget or shortcut, against the portal stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AreaControlTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private AreaActionActivity activity;

    @Before
    public void setUp() throws Exception {
        // The portal is reset logged in, then IntentServiceGetTranslation's work is queued and
        // drained before any activity opens.
        Harness.portal(true);
        IntentServiceGetTranslation.enqueueTranslations(new Intent(), app);
        Harness.runStartedWork();
    }

    /** Opens area control as the area's shortcut does, and lets it ask for the status. */
    private void openShortcut(int areaId) throws Exception {
        // The shortcut id is built as "id|type|user", so area 11 for user 5 gives "11|area|5",
        // which is the key shortcut() looks up.
        new ShortcutHelper(app).addShortcut("https://m.guardweb.example/shortcut/add?id=" + areaId + "&type=area&name=area&user=5");
        // Opens the activity with the pinned shortcut's own intent, as a tap on it would.
        open(PushMessageTest.shortcut(areaId + "|area|5").getIntent());
    }

    private void open(Intent intent) throws Exception {
        activity = Robolectric.buildActivity(AreaActionActivity.class, intent).setup().get();
        // Drains the work that setup started, such as the activity's first status request.
        Harness.runStartedWork();
    }

    private void press(int id) throws Exception {
        activity.findViewById(id).performClick();
        Harness.runStartedWork();
    }

    /**
     * Checks that the PIN field is visible before typing, so a test fails here if the chosen
     * action did not ask for a PIN.
     */
    private PinField pin(String text) {
        PinField field = activity.findViewById(R.id.area_pin);
        assertEquals(View.VISIBLE, field.getVisibility());
        field.setText(text);
        return field;
    }

    @Test
    public void armsFromTheWidgetWithPinAndRedrawsIt() throws Exception {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int widgetId = widgets.createWidget(AreaWidget.class, R.layout.switch_widget);
        // Binds the widget to area 11 through the "w"+widgetId key, and saveArea stores the area's
        // data for onUpdate to draw.
        app.getSharedPreferences("lt.lanlelin.protegus_g4sgr.AreaWidget", Context.MODE_PRIVATE).edit().putInt("w" + widgetId, 11).apply();
        AreaWidget.saveArea(app, 11, "Ground floor", "4", false, false, true);
        new AreaWidget().onUpdate(app, AppWidgetManager.getInstance(app), new int[] {widgetId});
        // The icon tap only records a started activity; opening that intent plays the system's
        // part.
        widgets.getViewFor(widgetId).findViewById(R.id.widget_icon).performClick();
        open(shadowOf(app).getNextStartedActivity());

        press(R.id.button_arm);
        // IME_ACTION_DONE submits the typed PIN.
        pin("1234").onEditorAction(EditorInfo.IME_ACTION_DONE);
        Harness.runStartedWork();

        assertEquals("3", Harness.PORTAL.area(11).get("status").getAsString());
        // After arming, the widget is redrawn with the armed icon, and the activity finishes.
        assertEquals(R.drawable.icon_status_armed, PushMessageTest.iconOf(widgets.getViewFor(widgetId)));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pinIsConfirmedByBackAndChecked() throws Exception {
        openShortcut(11);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_stay).getVisibility());
        press(R.id.button_stay);
        PinField field = pin("12");
        // An ACTION_UP back key seen before the keyboard closes also submits the PIN; "12" is
        // rejected as too short, and the field stays open for another try.
        field.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Harness.runStartedWork();
        assertEquals("The PIN is too short", ShadowToast.getTextOfLatestToast());

        pin("0000").onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Harness.runStartedWork();
        assertEquals("Wrong PIN", ShadowToast.getTextOfLatestToast());
        // A wrong PIN leaves the area's status at "4", yet the activity still finishes.
        assertEquals("4", Harness.PORTAL.area(11).get("status").getAsString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void failedZonesAreBypassedThenArmed() throws Exception {
        openShortcut(13);
        press(R.id.button_arm);
        pin("4321").onEditorAction(EditorInfo.IME_ACTION_DONE);
        Harness.runStartedWork();

        // Arming area 13 stops at a dialog that names the failing zone; the status changes only
        // after the positive button confirms the bypass.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Bypass these zones?", shadowOf(dialog).getTitle());
        assertEquals("Kitchen window", shadowOf(dialog).getMessage());
        assertEquals("4", Harness.PORTAL.area(13).get("status").getAsString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Harness.runStartedWork();

        assertEquals("3", Harness.PORTAL.area(13).get("status").getAsString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void reactAcknowledgesTheAlarm() throws Exception {
        openShortcut(12);
        // Area 12 offers no stay button, and react needs no PIN.
        assertEquals(View.GONE, activity.findViewById(R.id.button_stay).getVisibility());
        press(R.id.button_react);

        assertEquals("The alarm is acknowledged", ShadowToast.getTextOfLatestToast());
        assertFalse(Harness.PORTAL.area(12).get("alarmed").getAsBoolean());
        // Once the alarm is acknowledged, the area's pinned shortcut is redrawn with the armed
        // icon.
        assertEquals(R.drawable.icon_status_armed, PushMessageTest.shortcut("12|area|5").getIcon().getResId());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void areaWithDisabledPgmOffersNoStates() throws Exception {
        openShortcut(21);
        // Area 21 shows only the disabled-PGM message, and both the arm and react buttons stay
        // hidden.
        assertEquals("The area's PGM is disabled", ((android.widget.TextView) activity.findViewById(R.id.area_message)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.button_arm).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.button_react).getVisibility());
    }
}
