/*
 * Checks WidgetConfigureActivity: opened with a widget id, it lists the portal's switches or
 * areas, and tapping one draws that item on the widget and returns RESULT_OK with the id. Without
 * a session it offers a login instead, and the result stays cancelled. setUp prepares the portal
 * and runs the translation download before any activity is built, since the tests compare the
 * screens' texts.
 */
package lt.lanlelin.protegus_g4sgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.webkit.CookieManager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import lt.lanlelin.protegus_g4sgr.activities.MainActivity;
import lt.lanlelin.protegus_g4sgr.activities.WidgetConfigureActivity;
import lt.lanlelin.protegus_g4sgr.services.IntentServiceGetTranslation;

/** A new widget is configured from the portal's list of switches or areas. */
@RunWith(RobolectricTestRunner.class)
public class WidgetConfigureTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shadow of the widget manager: it creates widgets for a provider and returns the views each
     * widget was last given, inflated so tests can read them.
     */
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

    @Before
    public void setUp() throws Exception {
        Harness.portal(true);
        IntentServiceGetTranslation.enqueueTranslations(new Intent(), app);
        Harness.runStartedWork();
    }

    /**
     * Passes the widget id in the intent extra, as the launcher would, then runs the work the
     * activity started, so the list is filled before the caller reads it.
     */
    private Activity configure(int widgetId) throws Exception {
        Activity activity = Robolectric.buildActivity(WidgetConfigureActivity.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)).setup().get();
        Harness.runStartedWork();
        return activity;
    }

    private String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Both widget kinds are created with the switch_widget layout. The caller gives the list
     * header, the item's name and the drawable the widget should show after the pick.
     */
    private void pick(Class<? extends AppWidgetProvider> provider, String header, String name, int icon) throws Exception {
        int widgetId = widgets.createWidget(provider, R.layout.switch_widget);
        Activity activity = configure(widgetId);
        assertEquals(header, text(activity, R.id.config_header));
        ListView list = activity.findViewById(R.id.config_list);
        int position = 0;
        // Walks the list until an item equals name; a name that is not listed runs past the end
        // and throws instead of failing an assertion.
        while (!list.getItemAtPosition(position).equals(name)) {
            position++;
        }
        // The click is made by position; the outcome is then read from three places: the widget's
        // views, the activity's result and whether it is finishing.
        list.performItemClick(null, position, position);

        assertEquals(name, PushMessageTest.textOf(widgets.getViewFor(widgetId)));
        assertEquals(icon, PushMessageTest.iconOf(widgets.getViewFor(widgetId)));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(widgetId, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void switchWidgetShowsThePickedSwitch() throws Exception {
        // Siren and Garage are names in the portal data, so changing that data changes the
        // expected label and icon.
        pick(SwitchWidget.class, "Choose a switch for the widget", "Siren", R.drawable.icon_pgm_on);
    }

    @Test
    public void areaWidgetShowsThePickedArea() throws Exception {
        pick(AreaWidget.class, "Choose an area for the widget", "Garage", R.drawable.icon_event_alarm);
    }

    @Test
    public void notLoggedInOffersToLogIn() throws Exception {
        // Removing the cookies drops the session the app sends, so the list request is answered as
        // not logged in.
        CookieManager.getInstance().removeAllCookies(null);
        Activity activity = configure(widgets.createWidget(SwitchWidget.class, R.layout.switch_widget));

        assertEquals("You are not logged in", text(activity, R.id.config_status));
        assertEquals("Log in", text(activity, R.id.config_log_in));
        activity.findViewById(R.id.config_log_in).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Leaving for the login keeps the result cancelled, so the launcher does not add the
        // widget unconfigured.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
