/*
 * Feeds push messages straight into ServiceGCMListener.onMessageReceived and checks what they
 * change. A "pgm" or "area" message redraws the bound home-screen widget and the pinned shortcut.
 * A message with no type posts a notification, and tapping it leads MainActivity to load the
 * pushed path. The static helpers push, shortcut, iconOf and textOf are shared with
 * AreaControlTest. Widgets are bound by writing the widget classes' preference files directly, so
 * no configuration screen is involved.
 */
package lt.lanlelin.protegus_g4sgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowWebView;

import java.util.HashMap;
import java.util.Map;

import lt.lanlelin.protegus_g4sgr.activities.MainActivity;
import lt.lanlelin.protegus_g4sgr.services.ServiceGCMListener;

/** Pushed messages: PGM and area updates redraw widgets and shortcuts; others notify. */
@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

    /**
     * Takes alternating keys and values, so ("type","pgm","id","302") gives {type=pgm, id=302}. An
     * odd count throws ArrayIndexOutOfBoundsException on the last key.
     */
    static void push(String... pairs) {
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            data.put(pairs[i], pairs[i + 1]);
        }
        Robolectric.buildService(ServiceGCMListener.class).create().get().onMessageReceived(new RemoteMessage(data));
        // Idling the main looper lets redraws posted by the listener run before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Searches the pinned shortcuts by id and returns null when none matches, so chained getIcon()
     * calls would then throw.
     */
    static ShortcutInfo shortcut(String id) {
        for (ShortcutInfo info : RuntimeEnvironment.getApplication().getSystemService(ShortcutManager.class).getPinnedShortcuts()) {
            if (info.getId().equals(id)) {
                return info;
            }
        }
        return null;
    }

    /**
     * Returns the resource id the widget icon's drawable was created from, so it can be compared
     * with R.drawable ids.
     */
    static int iconOf(View widget) {
        return shadowOf(((ImageView) widget.findViewById(R.id.widget_icon)).getDrawable()).getCreatedFromResId();
    }

    static String textOf(View widget) {
        return ((TextView) widget.findViewById(R.id.appwidget_text)).getText().toString();
    }

    @Test
    public void pgmMessageRedrawsItsWidgetAndShortcut() {
        int widgetId = widgets.createWidget(SwitchWidget.class, R.layout.switch_widget);
        // Binds the widget to PGM 302 through the "w"+id key plus a "_t" entry of 1. The file
        // whose name ends in 302.1 holds the switch's name, PGM id and icon number.
        app.getSharedPreferences("lt.lanlelin.protegus_g4sgr.SwitchWidget", Context.MODE_PRIVATE).edit()
                .putInt("w" + widgetId, 302).putInt("w" + widgetId + "_t", 1).apply();
        app.getSharedPreferences("lt.lanlelin.protegus_g4sgr.SwitchWidget.302.1", Context.MODE_PRIVATE).edit()
                .putString("switch_name", "Siren").putInt("pgm_id", 302).putString("icon_number", "8").apply();
        new ShortcutHelper(app).addShortcut("https://m.guardweb.example/shortcut/add?id=302&type=pgm&name=siren&user=5");

        // The values on=1 and enabled=1 lead to icon_pgm_on on both the widget and the shortcut.
        push("type", "pgm", "id", "302", "on", "1", "enabled", "1", "icon_number", "8");

        assertEquals("Siren", textOf(widgets.getViewFor(widgetId)));
        assertEquals(R.drawable.icon_pgm_on, iconOf(widgets.getViewFor(widgetId)));
        assertEquals(R.drawable.icon_pgm_on, shortcut("302|pgm|5").getIcon().getResId());
        // The shortcut label keeps the name from its add URL ("siren"), not the widget's "Siren".
        assertEquals("siren", shortcut("302|pgm|5").getShortLabel());
    }

    @Test
    public void areaMessageRedrawsItsWidgetAndShortcut() {
        int widgetId = widgets.createWidget(AreaWidget.class, R.layout.switch_widget);
        app.getSharedPreferences("lt.lanlelin.protegus_g4sgr.AreaWidget", Context.MODE_PRIVATE).edit().putInt("w" + widgetId, 11).apply();
        AreaWidget.saveArea(app, 11, "Ground floor", "4", false, false, true);
        new ShortcutHelper(app).addShortcut("https://m.guardweb.example/shortcut/add?id=11&type=area&name=ground&user=5");

        // alarmed "0" with status "3" draws the armed icon. The second push shows that "true" also
        // counts as alarmed, and that the alarm icon then replaces the status icon.
        push("type", "area", "id", "11", "alarmed", "0", "status", "3");
        assertEquals(R.drawable.icon_status_armed, iconOf(widgets.getViewFor(widgetId)));
        assertEquals("Ground floor", textOf(widgets.getViewFor(widgetId)));
        assertEquals(R.drawable.icon_status_armed, shortcut("11|area|5").getIcon().getResId());

        push("type", "area", "id", "11", "alarmed", "true", "status", "3");
        assertEquals(R.drawable.icon_event_alarm, iconOf(widgets.getViewFor(widgetId)));
        assertEquals(R.drawable.icon_event_alarm, shortcut("11|area|5").getIcon().getResId());
    }

    @Test
    public void otherMessageNotifiesAndItsTapOpensThePath() throws Exception {
        // The first message has sound and an icon, so it goes to the alert channel with a large
        // icon. The second, with icon "0" and no sound, goes to the muted channel with no large
        // icon and the app name as its title, since it has no systemName.
        push("message", "Front door opened", "icon", "3", "systemName", "Home", "sound", "true",
                "customSound", "customSound.wav", "path", "/events/5");
        push("message", "Quiet", "icon", "0");

        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // Notification ids follow arrival order here: the first message got id 1 and the second
        // got id 2.
        Notification alert = shadowOf(manager).getNotification(1);
        assertEquals("protegus_alert", alert.getChannelId());
        assertEquals("Home", alert.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Front door opened", alert.extras.getString(Notification.EXTRA_TEXT));
        assertNotNull(alert.getLargeIcon());
        Notification quiet = shadowOf(manager).getNotification(2);
        assertEquals("protegus_muted", quiet.getChannelId());
        assertEquals(app.getString(R.string.app_name), quiet.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(null, quiet.getLargeIcon());

        // Sending the content intent may start a service first, so that work is drained before the
        // started activity intent is taken and built.
        alert.contentIntent.send();
        Harness.runStartedWork();
        Intent opened = shadowOf(app).getNextStartedActivity();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, opened).setup().get();
        ShadowWebView webView = shadowOf((android.webkit.WebView) activity.findViewById(R.id.web_view));
        assertEquals("https://m.guardweb.example/events/5", webView.getLastLoadedUrl());
    }
}
