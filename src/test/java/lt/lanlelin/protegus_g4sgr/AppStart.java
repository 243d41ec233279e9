/*
 * Starts MainActivity under Robolectric against a freshly reset, logged-in Harness portal and
 * drains every service and queued job it started. It then prints what resulted: the URL the
 * WebView loaded, a saved translation, the device ids and push tokens the portal recorded, the
 * downloaded switch icons, the shortcuts left after sync, and the toast and notification counts.
 * Nothing is asserted; the output is meant to be read.
 */
package lt.lanlelin.protegus_g4sgr;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

import lt.lanlelin.protegus_g4sgr.activities.MainActivity;

/**
 * The start (mvn test -Dtest=AppStart): the app under Robolectric against the portal stand-in,
 * logged in, printing what a user would see and what the start-up work did.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Must run before the activity is built, so the session cookie is already set when the
        // start-up work talks to the portal.
        Harness.portal(true);
        System.out.println("portal stand-in: " + Harness.PORTAL.url() + ", live status on port " + Harness.PORTAL.socketPort());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Start-up work runs only when the harness drains it, and every print below depends on
        // that.
        Harness.runStartedWork();

        WebView webView = activity.findViewById(R.id.web_view);
        System.out.println("page opened: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("translation saved, e.g.: " + AppPrefs.getInstance().getTranslation("mobileapp.errors.noConnection"));
        System.out.println("device ids the portal recorded: " + Harness.PORTAL.devices);
        System.out.println("push tokens the portal recorded: " + Harness.PORTAL.pushTokens);
        // list() returns null when no icon folder was created, and Arrays.toString then prints
        // "null".
        System.out.println("switch icons downloaded: " + Arrays.toString(new File(app.getFilesDir(), "switch_icons").list()));
        System.out.println("shortcuts kept after sync: " + Arrays.toString(new ShortcutHelper(app).getShortcutIds()));
        System.out.println("toasts: " + ShadowToast.shownToastCount()
                + ", notifications: " + shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().size());
    }
}
