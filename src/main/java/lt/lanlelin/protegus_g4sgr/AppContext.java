/*
 * Keeps the running Application in a static field so code without a Context can reach it, and
 * reads login state from the WebView's session cookie for the portal.
 */
package lt.lanlelin.protegus_g4sgr;

import android.app.Application;
import android.content.Context;
import android.webkit.CookieManager;

import lt.lanlelin.protegus_g4sgr.api.ApiClient;

public class AppContext extends Application {
    private static AppContext instance;
    private boolean deviceIdSent = false;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static AppContext getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        // Null until onCreate has run, so callers such as AppPrefs need the process started first.
        return instance == null ? null : instance.getApplicationContext();
    }

    /**
     * Logged in while the WebView holds a session cookie for the origin the API requests send
     * cookies for.
     */
    public boolean isLoggedIn() {
        String cookie = CookieManager.getInstance().getCookie(ApiClient.PORTAL_URL);
        // A missing cookie and an empty cookie string both count as logged out.
        return cookie != null && !cookie.isEmpty();
    }

    public void setDeviceIdSent(boolean deviceIdSent) {
        this.deviceIdSent = deviceIdSent;
    }
}
