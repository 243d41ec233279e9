/*
 * Checks the work MainActivity starts when it opens: saved translations, the device record,
 * push-token registration, switch-icon downloads and the shortcut sync. Each run resets the
 * Harness portal and drains every started service and job. The device id is fixed to "device-1"
 * before each test so the portal's record can be looked up by it. The logged-out run shows which
 * steps depend on the session cookie.
 */
package lt.lanlelin.protegus_g4sgr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.provider.Settings;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import lt.lanlelin.protegus_g4sgr.activities.MainActivity;
import lt.lanlelin.protegus_g4sgr.services.ServiceInstanceIDListen;

/** The work MainActivity starts: translations, device id, push token, switch icons, shortcut sync. */
@RunWith(RobolectricTestRunner.class)
public class StartupWorkTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // The portal keys its device record by ANDROID_ID, as the "device-1" lookup below relies
        // on.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
    }

    private void start(boolean loggedIn) throws Exception {
        Harness.portal(loggedIn);
        Robolectric.buildActivity(MainActivity.class).setup();
        Harness.runStartedWork();
    }

    @Test
    public void startSavesTranslationsSendsDeviceIdRegistersTokenAndDownloadsIcons() throws Exception {
        start(true);

        assertEquals("No connection to the portal", AppPrefs.getInstance().getTranslation("mobileapp.errors.noConnection"));
        assertEquals("The connection timed out", AppPrefs.getInstance().getTranslation("mobileapp.errors.connectionTimedout"));
        assertEquals(Arrays.asList("shortcuts_supported:yes", "device_type:android"), Harness.PORTAL.devices.get("device-1"));
        String token = FirebaseInstanceId.getInstance().getToken();
        // The token is sent to the portal exactly once and also kept locally.
        assertEquals(Collections.singletonList(token), Harness.PORTAL.pushTokens);
        assertEquals(token, AppPrefs.getInstance().getLocalToken());
        // Icon numbers 7 and 8 each have an on and an off image, saved as
        // switch_icons/<number>/<state>/icon.png, and each file must be non-empty.
        for (String icon : new String[] {"7/on", "7/off", "8/on", "8/off"}) {
            assertTrue(icon, new File(app.getFilesDir(), "switch_icons/" + icon + "/icon.png").length() > 0);
        }
    }

    @Test
    public void anIconThatFailedToDownloadIsAskedForAgain() throws Exception {
        Harness.portal(true);
        // Points icon 7's on image at a path the portal does not serve, so only that file is not
        // written. The later start resets the portal, drops the bad path and fetches the file.
        Harness.PORTAL.icon("7").addProperty("on", "icons/missing.svg");
        Robolectric.buildActivity(MainActivity.class).setup();
        Harness.runStartedWork();
        assertFalse(new File(app.getFilesDir(), "switch_icons/7/on/icon.png").exists());

        start(true);
        assertTrue(new File(app.getFilesDir(), "switch_icons/7/on/icon.png").length() > 0);
    }

    @Test
    public void tokenIsKeptButNotSentWhenLoggedOut() throws Exception {
        start(false);

        assertTrue(Harness.PORTAL.pushTokens.isEmpty());
        assertEquals(FirebaseInstanceId.getInstance().getToken(), AppPrefs.getInstance().getLocalToken());
        // When logged out, no translation is saved, so the lookup returns an empty string, while
        // the token is still stored locally.
        assertEquals("", AppPrefs.getInstance().getTranslation("mobileapp.errors.noConnection"));
    }

    @Test
    public void tokenRefreshRegistersAgain() throws Exception {
        start(true);
        // A token refresh sends the token again, leaving two entries at the portal.
        Robolectric.buildService(ServiceInstanceIDListen.class).create().get().onTokenRefresh();
        Harness.runStartedWork();

        assertEquals(2, Harness.PORTAL.pushTokens.size());
    }

    @Test
    public void syncRemovesTheShortcutsThePortalCallsDeletable() throws Exception {
        ShortcutHelper helper = new ShortcutHelper(app);
        // Both shortcuts exist before the start; after the sync only 31 remains, because the
        // portal marks 99 as deletable.
        helper.addShortcut("https://m.guardweb.example/shortcut/add?id=31&type=switch&name=gate&user=5");
        helper.addShortcut("https://m.guardweb.example/shortcut/add?id=99&type=switch&name=gone&user=5");
        start(true);

        assertArrayEquals(new String[] {"31|switch|5"}, helper.getShortcutIds());
    }
}
