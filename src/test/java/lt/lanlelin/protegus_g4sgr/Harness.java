package lt.lanlelin.protegus_g4sgr;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.JobIntentService;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.CookieManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import portal.Portal;

/** Runs the app against the portal stand-in, playing the system's part; the tests and the start share it. */
public final class Harness {
    public static final Portal PORTAL;

    static {
        try {
            PORTAL = Portal.start();
        } catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }
        System.setProperty("portal.url", PORTAL.url());
        System.setProperty("icons.url", PORTAL.url());
        System.setProperty("socket.url", "http://127.0.0.1");
    }

    private Harness() {
    }

    /**
     * A fresh portal, and the session cookie that its login page would set when loggedIn. The
     * support library's LocalBroadcastManager and the work queue outlive a test; what they hold
     * goes with the test.
     */
    public static void portal(boolean loggedIn) throws Exception {
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
        ShadowWorkQueue.reset();
        PORTAL.reset();
        if (loggedIn) {
            CookieManager.getInstance().setCookie(PORTAL.url(), "session=harness");
        }
    }

    /**
     * Runs the services and the JobIntentService work that the app started, delivering the
     * broadcasts they send, until nothing is left.
     */
    public static void runStartedWork() throws Exception {
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            Intent work = service == null ? ShadowWorkQueue.next() : null;
            if (service != null) {
                run(service, IntentService.class, "onHandleIntent");
            } else if (work != null) {
                run(work, JobIntentService.class, "onHandleWork");
            } else {
                return;
            }
        }
    }

    private static void run(Intent intent, Class<?> base, String handler) throws Exception {
        Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        Service service = Robolectric.buildService(type, intent).create().get();
        Method method = base.getDeclaredMethod(handler, Intent.class);
        method.setAccessible(true);
        method.invoke(service, intent);
    }
}
