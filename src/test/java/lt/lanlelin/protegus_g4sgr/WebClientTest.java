/*
 * Drives MainActivity's WebView under Robolectric and checks how the app reacts to page loads,
 * link taps, load errors, the page's answers to the back button and live socket status. Each test
 * starts from setUp, which readies the portal through Harness, builds the activity and runs the
 * work it started. setUp then takes the WebViewClient and the object registered as "jsi" off the
 * view's shadow, so tests can call their callbacks directly. Most assertions read the shadow's
 * last loaded URL, where the scripts the app injects show up as well as page loads.
 */
package lt.lanlelin.protegus_g4sgr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.webkit.WebView;

import com.google.android.gms.auth.api.signin.GoogleSignInClient;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import lt.lanlelin.protegus_g4sgr.activities.MainActivity;
import lt.lanlelin.protegus_g4sgr.activities.SwitchActionActivity;
import lt.lanlelin.protegus_g4sgr.fragments.MainActivityFragment;
import lt.lanlelin.protegus_g4sgr.web.ProtegusWebViewClient;

/** The portal in MainActivity: the web client's links, errors, the page's back button, live status. */
@RunWith(RobolectricTestRunner.class)
public class WebClientTest {
    /**
     * Address the app is expected to open first; tests build page paths from it, and other hosts
     * are expected to be moved onto it.
     */
    private static final String PORTAL = "https://m.guardweb.example/";
    private MainActivity activity;
    private WebView webView;
    private ShadowWebView shadowWebView;
    private ProtegusWebViewClient client;
    private MainActivityFragment jsi;

    @Before
    public void setUp() throws Exception {
        // Runs before the activity is built, so the portal is prepared by the time MainActivity
        // starts loading.
        Harness.portal(true);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the work the activity started during setup, so the view and its client are settled
        // before any test inspects them.
        Harness.runStartedWork();
        webView = activity.findViewById(R.id.web_view);
        shadowWebView = shadowOf(webView);
        // The cast and the lookup fail in setUp if the activity installs another client type or
        // registers its interface under a name other than "jsi".
        client = (ProtegusWebViewClient) shadowWebView.getWebViewClient();
        jsi = (MainActivityFragment) shadowWebView.getJavascriptInterface("jsi");
    }

    @Test
    public void opensThePortalAndShowsProgress() {
        assertEquals(PORTAL, shadowWebView.getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        // The test fires the client's callbacks itself; after the finish callback the app is
        // expected to load a script that hands getSocketParams() back to jsi.onSocketParamsGot.
        client.onPageStarted(webView, PORTAL + "systems", null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progress_bar).getVisibility());
        client.onPageFinished(webView, PORTAL + "systems");
        assertEquals(View.GONE, activity.findViewById(R.id.progress_bar).getVisibility());
        assertTrue(shadowWebView.getLastLoadedUrl().contains("jsi.onSocketParamsGot(getSocketParams())"));

        client.onPageStarted(webView, "https://guardweb.example/systems", null);
        assertEquals(PORTAL + "systems", shadowWebView.getLastLoadedUrl());
    }

    @Test
    public void accountLinks() {
        // True means the app took the link over: register is reloaded with device_type=android
        // appended, and login/google starts the sign-in intent for a result with request code 100
        // instead of loading a page.
        assertTrue(client.shouldOverrideUrlLoading(webView, PORTAL + "register"));
        assertEquals(PORTAL + "register?device_type=android", shadowWebView.getLastLoadedUrl());

        assertTrue(client.shouldOverrideUrlLoading(webView, PORTAL + "login/google"));
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(GoogleSignInClient.ACTION_SIGN_IN, signIn.intent.getAction());
        assertEquals(100, signIn.requestCode);

        // logout is left to the WebView. profile/edit without the flag is reloaded with
        // google_linked=0, and the same URL already carrying it returns false, so the rewrite
        // cannot repeat.
        assertFalse(client.shouldOverrideUrlLoading(webView, PORTAL + "logout"));
        assertTrue(client.shouldOverrideUrlLoading(webView, PORTAL + "profile/edit"));
        assertEquals(PORTAL + "profile/edit?google_linked=0", shadowWebView.getLastLoadedUrl());
        assertFalse(client.shouldOverrideUrlLoading(webView, PORTAL + "profile/edit?google_linked=0"));
    }

    @Test
    public void shortcutLinks() {
        String add = PORTAL + "shortcut/add?id=31&type=switch&name=gate&user=5";
        assertTrue(client.shouldOverrideUrlLoading(webView, add));
        // The appended shortcut_id is id|type|user from the query, so 31, switch and 5 give
        // 31|switch|5; the name is not part of it.
        assertEquals(add + "&shortcut_id=31|switch|5", shadowWebView.getLastLoadedUrl());
        // The shortcut made for that id is expected to open SwitchActionActivity with the same id
        // in its shortcut_id extra.
        Intent tap = PushMessageTest.shortcut("31|switch|5").getIntent();
        assertEquals(SwitchActionActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("31|switch|5", tap.getStringExtra("shortcut_id"));
        // Once shortcut_id is present the link loads as it is, which stops the rewrite from
        // repeating.
        assertFalse(client.shouldOverrideUrlLoading(webView, add + "&shortcut_id=31|switch|5"));

        // Two areas, for users 6 and 5, give the removal and the user deletion below something to
        // filter. The third link has no name, and the reload carries shortcut_id=0 instead of an
        // id.
        client.shouldOverrideUrlLoading(webView, PORTAL + "shortcut/add?id=11&type=area&name=ground&user=6");
        client.shouldOverrideUrlLoading(webView, PORTAL + "shortcut/add?id=12&type=area&name=garage&user=5");
        client.shouldOverrideUrlLoading(webView, PORTAL + "shortcut/add?id=31&type=switch&user=5");
        assertEquals(PORTAL + "shortcut/add?id=31&type=switch&user=5&shortcut_id=0", shadowWebView.getLastLoadedUrl());

        // The id arrives URL-encoded, with %7C for '|', and the link is left to the WebView;
        // afterwards only 12|area|5 is missing.
        assertFalse(client.shouldOverrideUrlLoading(webView, PORTAL + "shortcut/remove?shortcut_id=12%7Carea%7C5"));
        assertEquals(new HashSet<>(Arrays.asList("31|switch|5", "11|area|6")), new HashSet<>(Arrays.asList(new ShortcutHelper(activity).getShortcutIds())));
        // Deleting user 5 drops every shortcut whose last part is 5, here 31|switch|5, and leaves
        // user 6's area.
        assertFalse(client.shouldOverrideUrlLoading(webView, PORTAL + "user/delete/5"));
        assertArrayEquals(new String[] {"11|area|6"}, new ShortcutHelper(activity).getShortcutIds());
    }

    @Test
    public void errorsShowTheirMessage() {
        // Each error is expected to toast a message picked by its code; the count stays at 2 after
        // the third error, whose URL is outside the portal.
        client.onReceivedError(webView, -2, "net::ERR_NAME_NOT_RESOLVED", PORTAL);
        assertEquals("The portal's address is wrong", ShadowToast.getTextOfLatestToast());
        client.onReceivedError(webView, -6, "net::ERR_INTERNET_DISCONNECTED", PORTAL);
        assertEquals("No connection to the portal", ShadowToast.getTextOfLatestToast());
        client.onReceivedError(webView, -8, "net::ERR_CONNECTION_TIMED_OUT", "https://elsewhere.example/");
        assertEquals(2, ShadowToast.shownToastCount());

        // This error is answered by reloading the failing URL. After PORTAL is loaded, the same
        // error again leaves PORTAL as the last load, so there is no second reload.
        client.onReceivedError(webView, -11, "net::ERR_SSL_PROTOCOL_ERROR", PORTAL + "systems");
        assertEquals(PORTAL + "systems", shadowWebView.getLastLoadedUrl());
        webView.loadUrl(PORTAL);
        client.onReceivedError(webView, -11, "net::ERR_SSL_PROTOCOL_ERROR", PORTAL + "systems");
        assertEquals("a lasting error reloads only once", PORTAL, shadowWebView.getLastLoadedUrl());
    }

    @Test
    public void backFollowsThePageOrClosesOnSecondPress() {
        // Back does not navigate at once: it injects a script that asks the page for its back
        // target, which the page returns through jsi.setBackButtonUrl.
        activity.onBackPressed();
        assertTrue(shadowWebView.getLastLoadedUrl().contains("window.jsi.setBackButtonUrl"));

        client.onPageStarted(webView, PORTAL + "system/view/1/areas", null);
        // The answer resolves like a relative link against the page last started: ../../list from
        // system/view/1/areas gives system/list.
        jsi.setBackButtonUrl("../../list");
        // The navigation is only seen after the main looper runs, so each call is followed by
        // idle().
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PORTAL + "system/list", shadowWebView.getLastLoadedUrl());

        // "close" asks the app to exit: the first one only toasts, and a second one 1000 ms later
        // finishes the activity, so the app's double-press window must be longer than that.
        jsi.setBackButtonUrl("close");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // Under Robolectric this advances the simulated clock that the app reads, rather than
        // waiting in real time.
        SystemClock.sleep(1000);
        jsi.setBackButtonUrl("close");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void liveStatusReachesThePage() throws Exception {
        // Sends the page's socket parameters as the page script would: the socket port, a token
        // and client options. The app is expected to connect with that token and send
        // clientOptions, which the portal records under it.
        jsi.onSocketParamsGot("{\"port\": " + Harness.PORTAL.socketPort()
                + ", \"systemId\": [2], \"token\": \"page-token\", \"clientOptions\": {\"systems\": [1]}}");
        // One 20 s deadline covers both waits below; the connection and the recorded options
        // arrive on other threads, so the test polls every 50 ms.
        long until = System.currentTimeMillis() + 20000;
        while (!Harness.PORTAL.socketClients.containsKey("page-token") && System.currentTimeMillis() < until) {
            Thread.sleep(50);
        }
        // The number sent as 1 is recorded as 1.0, so the options are parsed into doubles on the
        // way and written out again.
        assertEquals("{\"systems\":[1.0]}", Harness.PORTAL.socketClients.get("page-token"));

        // Setting area 12's status through the service is expected to reach the page; the loop
        // idles the main looper so the script the app loads in response gets run.
        activity.startService(new Intent(activity, lt.lanlelin.protegus_g4sgr.services.IntentServiceSetAreaStatus.class)
                .putExtra("item_id", 12).putExtra("icon_number", "4").putExtra("shortcut_id", "12|area|0"));
        Harness.runStartedWork();
        while (!shadowWebView.getLastLoadedUrl().contains("showAreaStatusIcon") && System.currentTimeMillis() < until) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        String call = shadowWebView.getLastLoadedUrl();
        // The page call must carry status "4" and the area's name from the portal data, Garage.
        assertTrue(call, call.contains("showAreaStatusIcon(") && call.contains("\"status\":\"4\"") && call.contains("Garage"));
    }
}
