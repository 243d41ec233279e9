/*
 * Checks switch and area widgets and PGM shortcuts against the running portal. A tap opens
 * SwitchActionActivity, which sets the PGM on the portal and redraws the widget or shortcut from
 * the answer. A disabled PGM, a rejection with no message and a portal that is down each still
 * finish the activity. setUp readies the portal, then builds MainActivity and runs its work before
 * each test; widget state is written straight into shared preferences.
 */
package lt.lanlelin.protegus_g4sgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Icon;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ImageView;

import com.google.gson.JsonArray;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import lt.lanlelin.protegus_g4sgr.activities.MainActivity;
import lt.lanlelin.protegus_g4sgr.activities.SwitchActionActivity;

/** Switch widgets and PGM shortcuts toggled against the portal stand-in; widgets deleted. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    /**
     * Preferences file that maps each switch widget to its item; each item's own data lives in a
     * file named from this one plus the item id.
     */
    private static final String WIDGETS = "lt.lanlelin.protegus_g4sgr.SwitchWidget";
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

    @Before
    public void setUp() throws Exception {
        Harness.portal(true);
        Robolectric.buildActivity(MainActivity.class).setup();
        Harness.runStartedWork();
    }

    /** A switch widget showing item itemId, as its configuration leaves it. */
    private int switchWidget(int itemId, int type, int pgmId, String iconNumber) {
        int widgetId = widgets.createWidget(SwitchWidget.class, R.layout.switch_widget);
        // Keys w<id> and w<id>_t hold the item and its type. The item's file gets a ".1" suffix
        // when the type is 1, so item 303 of type 1 is read from
        // lt.lanlelin.protegus_g4sgr.SwitchWidget.303.1.
        app.getSharedPreferences(WIDGETS, Context.MODE_PRIVATE).edit().putInt("w" + widgetId, itemId).putInt("w" + widgetId + "_t", type).apply();
        app.getSharedPreferences(WIDGETS + "." + itemId + (type == 1 ? ".1" : ""), Context.MODE_PRIVATE).edit()
                .putString("switch_name", "Item " + itemId).putInt("pgm_id", pgmId).putString("icon_number", iconNumber).apply();
        // onUpdate is called by hand to draw the widget from those preferences; apply() has
        // already updated the in-memory values, so the writes are visible to it.
        new SwitchWidget().onUpdate(app, AppWidgetManager.getInstance(app), new int[] {widgetId});
        return widgetId;
    }

    private Activity tap(int widgetId) throws Exception {
        // Clicking the icon fires its pending intent. Robolectric only records the started intent,
        // so the activity is built from it here and its work is run before returning.
        widgets.getViewFor(widgetId).findViewById(R.id.widget_icon).performClick();
        Activity activity = Robolectric.buildActivity(SwitchActionActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        Harness.runStartedWork();
        return activity;
    }

    /**
     * Samples the centre pixel of the drawn bitmap, which tells the two icon images apart without
     * comparing whole bitmaps.
     */
    private int pixelOf(int widgetId) {
        ImageView icon = widgets.getViewFor(widgetId).findViewById(R.id.widget_icon);
        Bitmap bitmap = ((BitmapDrawable) icon.getDrawable()).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    @Test
    public void tapTogglesTheSwitchAndRedrawsItWithItsDownloadedIcon() throws Exception {
        int widgetId = switchWidget(31, 0, 301, "7");
        assertEquals(Color.rgb(97, 97, 97), pixelOf(widgetId));

        // Item 31, of type 0, with PGM 301: the activity finishes at once, the portal then reports
        // the PGM on, pgm_state is stored as true and the centre colour has changed.
        assertTrue(tap(widgetId).isFinishing());

        assertTrue(Harness.PORTAL.pgm(301).get("on").getAsBoolean());
        assertTrue(app.getSharedPreferences(WIDGETS + ".31", Context.MODE_PRIVATE).getBoolean("pgm_state", false));
        assertEquals(Color.rgb(255, 235, 59), pixelOf(widgetId));
    }

    @Test
    public void disabledPgmOrPortalDownShowsTheErrorAndLeavesTheWidget() throws Exception {
        // A type 1 item whose PGM is 303: the portal rejects it, the PGM stays off and the
        // rejection text is toasted.
        int widgetId = switchWidget(303, 1, 303, "7");
        assertTrue(tap(widgetId).isFinishing());
        assertEquals("The PGM is disabled", ShadowToast.getTextOfLatestToast());
        assertFalse(Harness.PORTAL.pgm(303).get("on").getAsBoolean());

        final List<Intent> replies = new ArrayList<>();
        // Collects the app's local broadcasts; the last one after the next tap must carry this
        // widget's id.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                replies.add(intent);
            }
        }, new IntentFilter("lt.protegus_g4sgr.BROADCAST"));
        // An empty errors list on the PGM's entry makes the next rejection carry no message at
        // all.
        Harness.PORTAL.pgm(303).add("errors", new JsonArray());
        assertTrue("a rejection with no message still answers", tap(widgetId).isFinishing());
        assertEquals(widgetId, replies.get(replies.size() - 1).getIntExtra("widget_id", 0));

        // With the portal down, requests are cut off unanswered; the app toasts the connection
        // message and pgm_state stays false, read from the .303.1 file because the item is type 1.
        Harness.PORTAL.down = true;
        assertTrue(tap(widgetId).isFinishing());
        assertEquals("No connection to the portal", ShadowToast.getTextOfLatestToast());
        assertFalse(app.getSharedPreferences(WIDGETS + ".303.1", Context.MODE_PRIVATE).getBoolean("pgm_state", false));
    }

    @Test
    public void pgmShortcutTapTogglesAndRedrawsTheShortcut() throws Exception {
        // Adds the shortcut from a portal link, as the web client does, then opens it with the
        // intent that shortcut holds.
        new ShortcutHelper(app).addShortcut("https://m.guardweb.example/shortcut/add?id=302&type=pgm&name=siren&user=5");
        Intent tap = PushMessageTest.shortcut("302|pgm|5").getIntent();
        Robolectric.buildActivity(SwitchActionActivity.class, tap).setup();
        Harness.runStartedWork();

        // The PGM is still off afterwards, yet the shortcut is rebuilt: its intent carries pgm_id
        // 302, its label is the portal's name Siren rather than siren from the link, and its icon
        // is a bitmap.
        assertFalse(Harness.PORTAL.pgm(302).get("on").getAsBoolean());
        Intent updated = PushMessageTest.shortcut("302|pgm|5").getIntent();
        assertEquals(302, updated.getIntExtra("pgm_id", 0));
        assertEquals("Siren", PushMessageTest.shortcut("302|pgm|5").getShortLabel());
        assertEquals(Icon.TYPE_BITMAP, PushMessageTest.shortcut("302|pgm|5").getIcon().getType());
    }

    @Test
    public void deletingWidgetsClearsTheirKeys() {
        int switchId = switchWidget(31, 0, 301, "7");
        // Deleting a switch widget removes its w key and empties the file of the item it showed.
        new SwitchWidget().onDeleted(app, new int[] {switchId});
        assertFalse(app.getSharedPreferences(WIDGETS, Context.MODE_PRIVATE).contains("w" + switchId));
        assertTrue(app.getSharedPreferences(WIDGETS + ".31", Context.MODE_PRIVATE).getAll().isEmpty());

        int areaId = widgets.createWidget(AreaWidget.class, R.layout.switch_widget);
        // Area widgets keep their keys in a file named after AreaWidget; saveArea writes area 12's
        // own file, which onDeleted must empty along with the w key.
        app.getSharedPreferences("lt.lanlelin.protegus_g4sgr.AreaWidget", Context.MODE_PRIVATE).edit().putInt("w" + areaId, 12).apply();
        AreaWidget.saveArea(app, 12, "Garage", "3", false, false, true);
        new AreaWidget().onDeleted(app, new int[] {areaId});
        assertFalse(app.getSharedPreferences("lt.lanlelin.protegus_g4sgr.AreaWidget", Context.MODE_PRIVATE).contains("w" + areaId));
        assertTrue(app.getSharedPreferences("lt.lanlelin.protegus_g4sgr.AreaWidget.12", Context.MODE_PRIVATE).getAll().isEmpty());
    }
}
