/*
 * Drives the app's WebView. It redirects the site's bare and www hosts to the mobile host, and it
 * intercepts links that need native handling: Google sign-in and sign-out, adding, removing and
 * updating shortcuts, and profile query flags. Load errors become listener callbacks with a
 * translated message. It also bridges the page to a Socket.IO feed. After each page finishes, it
 * drops the old socket and injects script that hands the page's socket parameters back through
 * "jsi". connectSocket then subscribes to per-system channels whose messages are pushed into page
 * functions on the UI thread. hasError is set by load errors and cleared when a new page starts,
 * and it decides whether a finished load is reported.
 */
package lt.lanlelin.protegus_g4sgr.web;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.CookieSyncManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.gson.Gson;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.util.Locale;

import lt.lanlelin.protegus_g4sgr.AppPrefs;
import lt.lanlelin.protegus_g4sgr.R;
import lt.lanlelin.protegus_g4sgr.ShortcutHelper;
import lt.lanlelin.protegus_g4sgr.activities.MainActivity;
import lt.lanlelin.protegus_g4sgr.model.ConnectionConfig;
import lt.lanlelin.protegus_g4sgr.model.OperationResult;
import lt.lanlelin.protegus_g4sgr.fragments.MainActivityFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProtegusWebViewClient extends WebViewClient {
    private Socket socket;
    private Context context;
    /**
     * While this is set, onPageFinished skips both the cookie sync and the finished callback.
     */
    private boolean hasError = false;
    private PageListener listener;
    /**
     * Set and cleared by the socket's connect and disconnect events, and also cleared directly by
     * disconnectSocket and connectSocket.
     */
    private boolean socketConnected = false;
    /**
     * Empty after a lost connection; otherwise it holds the translated text for the last bad-host
     * or timeout error.
     */
    private String errorMessage = "";
    // The last URL reloaded after an error, so that a lasting error reloads it only once.
    private String reloadedUrl;

    /**
     * Callbacks to the hosting screen. For Google sign-in the listener must also be a
     * MainActivityFragment, because startGoogleSignIn casts it.
     */
    public interface PageListener {
        void onReceivedErrorCode(int errorCode);
        void onPageLoadFinished(String currentUrl);
        void onPageLoadStarted(String currentUrl);
    }

    //constructor
    public ProtegusWebViewClient(Context c, PageListener l) {
        super();
        this.context = c;
        this.listener = l;
    }

    /**
     * Injects JS code that calls java API with socket parameters for current page
     * @param currentWebView
     */
    private void injectSocketParams(WebView currentWebView) {
        // The typeof guard keeps pages without getSocketParams from raising a script error. Pages
        // that do define it pass its result to jsi.onSocketParamsGot.
        final String commandString = "getSocketParams";
        currentWebView.loadUrl("javascript:(function() { if (typeof "
                + commandString + " !== 'undefined' && typeof "
                + commandString + " === 'function') {window."
                + "jsi" + ".onSocketParamsGot(getSocketParams());}})()");
    }

    public void updateBackButton(WebView currentWebView) {

        // Reports the href of each element with class btn whose data-handlers is 'back' through
        // jsi.setBackButtonUrl, once per match. With no match it reports 'close'.
        String jsToInject = "javascript: var elements = document.getElementsByClassName('btn'); \n" +
                "var found = false;\n" +
                "for (i = 0; i<elements.length; i++) {\n" +
                "if (elements[i].getAttribute('data-handlers')!=null && elements[i].getAttribute('data-handlers')=='back') {\n" +
                "window.jsi.setBackButtonUrl(elements[i].getAttribute('href'));\n" +
                "found = true;\n" +
                "}\n" +
                "}\n" +
                "if (!found) {\n" +
                "window.jsi.setBackButtonUrl('close');\n" +
                "}";
        currentWebView.loadUrl(jsToInject);
    }

    /**
     * Calls any JS function.
     * @param methodName
     * @param params
     */
    public void callJs(WebView currentWebView, String methodName, String[] params) {
        // A parameter starting with 's' is written as a quoted string with the 's' removed, any
        // other parameter is written raw, and empty ones are skipped. For example, method "f" with
        // {"s42", "7", ""} gives "javascript: f('42',7);".
        StringBuilder builder = new StringBuilder();
        builder.append("javascript: ");
        builder.append(methodName);
        builder.append("(");
        boolean addComma = false;
        for (String param : params) {
            if (!param.isEmpty()) {
                if (addComma)
                    builder.append(",");

                if (param.startsWith("s")) {
                    builder.append("'");
                    builder.append(param.substring(1));
                    builder.append("'");
                } else {
                    builder.append(param);
                }
                addComma = true;
            }
        }
        builder.append(");");
        currentWebView.loadUrl(builder.toString());
    }

    private void startGoogleSignIn() {
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestIdToken(context.getResources().getString(R.string.server_client_id))
                .requestServerAuthCode(context.getResources().getString(R.string.server_client_id))
                .build();

        GoogleSignInClient mGoogleSignInClient = GoogleSignIn.getClient(context, gso);
        // The sign-in result comes back to the fragment with request code 100.
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        ((MainActivityFragment)listener).startActivityForResult(signInIntent, 100);
    }

    private void signOutGoogle() {
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(context.getResources().getString(R.string.server_client_id))
                .build();

        GoogleSignInClient mGoogleSignInClient = GoogleSignIn.getClient(context, gso);
        mGoogleSignInClient.signOut().addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {

            }
        });
    }

    private boolean isGoogleSignedIn() {
        // Checks only the account cached on the device.
        return GoogleSignIn.getLastSignedInAccount(context)!=null;

    }

    /**
     * After page finishes, we disconnect old socket,
     * if web page provides parameters for new connection, we inject JS code for getting those params
     * @param webView
     * @param url
     */
    @Override
    public void onPageFinished(WebView webView, String url) {
        // The socket is dropped after every finished load, error pages included. A new connection
        // depends on the page supplying its parameters through jsi.
        disconnectSocket();
        injectSocketParams(webView);
        if (!hasError) {
            CookieSyncManager.getInstance().sync();
            listener.onPageLoadFinished(url);
        }

    }

    /**
     * updates current view with new request URL
     * @param webView
     * @param url
     */
    @Override
    public void onPageStarted(WebView webView, String url, Bitmap bm) {
        // Loads on the bare or www host are stopped and restarted on the mobile host, and the
        // regex flag makes the match case-insensitive. The restarted load comes back through this
        // method and reaches the else branch.
        String lowerUrl = url.toLowerCase(Locale.ENGLISH);
        if (lowerUrl.contains("https://guardweb.example/")) {
            String newUrl = url.replaceAll("(?i)https://guardweb\\.example/", "https://m.guardweb.example/");
            webView.stopLoading();
            webView.loadUrl(newUrl);
        } else if (lowerUrl.contains("https://www.guardweb.example/")) {
            String newUrl = url.replaceAll("(?i)https://www\\.guardweb\\.example/", "https://m.guardweb.example/");
            webView.stopLoading();
            webView.loadUrl(newUrl);
        } else {
            // about:blank neither clears hasError nor reaches the listener, so a blank page shown
            // after an error keeps the error state.
            if (!url.contentEquals("about:blank")) {
                hasError = false;
                listener.onPageLoadStarted(url);
            }
        }
    }

    /**
     * Handles clicks on different links
     * @param webView
     * @param url
     * @return
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        // Any navigation closes a live socket before the next page loads.
        if (socketConnected) {
            disconnectSocket();
        }

        String lowerUrl = url.toLowerCase(Locale.ENGLISH);

        //intercept register or login with google
        if (lowerUrl.contains("/register") &&
                !lowerUrl.contains("?device_type=android")) {
            // The contains check above keeps this reload from being intercepted a second time.
            webView.loadUrl(url.concat("?device_type=android"));
            return true;
        } else if (lowerUrl.contains("/login/google")) {
           // The sign-in link is consumed here and replaced by the native Google sign-in flow.
           startGoogleSignIn();
            return true;
        } else if (lowerUrl.contains("/logout")) {
            // This branch falls through to return false, so the WebView still loads the logout
            // page.
            signOutGoogle();
        } else if (lowerUrl.contains("/user/delete/")) {
            signOutGoogle();
            ShortcutHelper sh = new ShortcutHelper(context);
            sh.removeUserShortcuts(lowerUrl);
            return false;
        } else if (lowerUrl.contains("/profile/confirm-delete")) {
            signOutGoogle();
            return false;
        } else if (lowerUrl.contains("/shortcut/add")) {
            // The reload below adds shortcut_id, so this check lets that second request through
            // without adding the shortcut again.
            if (lowerUrl.contains("shortcut_id=")) {
                return false;
            }
            ShortcutHelper sh = new ShortcutHelper(context);
            // On success, the result message holds the new shortcut id; on failure the page
            // receives shortcut_id=0. '&' is appended directly to the URL.
            OperationResult or = sh.addShortcut(url);
            if (or.isSuccess()) {
                webView.loadUrl(url.concat("&shortcut_id=" + or.getMessage()));
            } else {
                webView.loadUrl(url.concat("&shortcut_id=" + "0"));
            }
            return true;
        } else if (lowerUrl.contains("/shortcut/remove")) {
            ShortcutHelper sh = new ShortcutHelper(context);
            sh.removeShortcut(lowerUrl);
            return false;
        } else if (lowerUrl.contains("/shortcut/update")) {
            ShortcutHelper sh = new ShortcutHelper(context);
            sh.updateShortcut("", false, false, "", "", "", 0);
            return false;
        } else if (lowerUrl.contains("/profile/edit")) {

            // Profile pages are reloaded once with google_linked=1 or google_linked=0, depending
            // on whether a Google account is signed in on the device. '?' or '&' is chosen by
            // whether the URL already has a query. Once the flag is present, the page loads as it
            // is.
            if (isGoogleSignedIn()) {
                if (lowerUrl.contains("google_linked")) {
                    return false;
                } else {
                    webView.loadUrl(url.concat((url.contains("?") ? "&" : "?") + "google_linked=1"));
                    return true;
                }
            } else {
                if (lowerUrl.contains("google_linked")) {
                    return false;
                } else {
                    webView.loadUrl(url.concat((url.contains("?") ? "&" : "?") + "google_linked=0"));
                    return true;
                }
            }
        } else if (lowerUrl.contains("/unlink/google/completed")) {
            // After unlinking, the device's Google session is also ended if one exists.
            if (isGoogleSignedIn()) {
                signOutGoogle();
            }
        }

        return false;
    }
    //returns string message of occurred error
    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Connects to Socket IO using parameters passed from WEB page
     * @param currentWebView
     * @param config
     * @throws MalformedURLException
     * @throws URISyntaxException
     */
    public void connectSocket(final WebView currentWebView, final ConnectionConfig config) throws MalformedURLException, URISyntaxException {
        // The base comes from the socket.url system property or the default mobile host, and the
        // port comes from the config. The token is sent as a query parameter.
        String scheme = System.getProperty("socket.url", "https://m.guardweb.example");
        String url = scheme + ":" + config.getPort();
        IO.Options options = new IO.Options();
        options.query = "token=" + config.getToken();
        if (socket != null) {
            // A socket still connecting is closed too, with its listeners.
            socketConnected = false;
            socket.disconnect();
        }
        socket = IO.socket(url, options);

        socket.on("connect", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                socketConnected = true;
                // The client options are sent again on every connect event.
                socket.emit("client-options", new Gson().toJson(config.getClientOptions()));
            }
        });
        socket.on("disconnect", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                socketConnected = false;
            }
        });
        int [] systemIdsToRegister;
        // System ids come from the "systems" array of the serialized client options. If that array
        // is missing or holds a non-integer, the config's own system ids are used instead. For
        // example, {"systems":[3,5]} subscribes channels for systems 3 and 5.
        String clientOptions = new Gson().toJson(config.getClientOptions());
        boolean useConfigSystemIds;
        try {
            JSONObject obj = new JSONObject(clientOptions);
            JSONArray arr = obj.getJSONArray("systems");
            if (arr != null) {
                systemIdsToRegister = new int[arr.length()];
                for (int i = 0; i < arr.length(); i++) {
                    systemIdsToRegister[i] = arr.getInt(i);
                }
                useConfigSystemIds = false;
            } else {
                useConfigSystemIds = true;
                systemIdsToRegister = new int[0];
            }

        } catch (JSONException e) {
            useConfigSystemIds = true;
            systemIdsToRegister = new int[0];
        }

        if (useConfigSystemIds) {
            systemIdsToRegister = config.getSystemId();
        }

        // Each system gets auto-reload-channel:<id> and system-status-reload:<id>. The event
        // arguments are serialized as a JSON array and passed to showAreaStatusIcon or
        // updateSystemStatus in the page.
        if (systemIdsToRegister!=null) {
            for (int systemId : systemIdsToRegister) {
                socket.on("auto-reload-channel:" + systemId, new Emitter.Listener() {
                    @Override
                    public void call(Object... args) {
                        final String message = new Gson().toJson(args);
                        callJsOnUiThread("showAreaStatusIcon", message, currentWebView);
                    }
                });
                socket.on("system-status-reload:" + systemId, new Emitter.Listener() {
                    @Override
                    public void call(Object... args) {
                        final String message = new Gson().toJson(args);
                        callJsOnUiThread("updateSystemStatus", message, currentWebView);
                    }
                });
            }
        }


        if (!socketConnected) {
            // Connect the new client with the server
            socket.connect();
        }
    }

    private void callJsOnUiThread(final String fName, final String message, final WebView currentWebView) {
        ((MainActivity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Socket events arrive off the UI thread, but the WebView must be called on it.
                // '%' is escaped as %25 because loadUrl decodes percent escapes in javascript:
                // URLs.
                currentWebView.loadUrl("javascript:(function() { " + fName + "(" + message.replace("%", "%25") + ");})()");
            }
        });
    }

    /**
     * Disconnect socket connection if we have it
     */
    public void disconnectSocket() {
        // Does nothing until a connect event has been seen.
        if (socketConnected) {
            socketConnected = false;
            socket.disconnect();
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Handles errors only for the app's site; errors from other hosts, such as embedded
        // resources, are dropped. Cache-miss, content-length and SSL errors are ignored, as is any
        // unmatched error. A lost connection, an unresolved host or a timeout sets hasError and
        // notifies the listener.
        super.onReceivedError(view, request, error);
        if (error!=null && error.getDescription() != null) {
            if (request!=null && request.getUrl() != null && !request.getUrl().toString().contains("guardweb.example/")) {
                return;
            }

            if (error.getDescription().toString().contains("net::ERR_CACHE_MISS")) {
                // ignored
            } else if (error.getDescription().toString().contains("net::ERR_CONTENT_LENGTH_MISMATCH")) {
                // ignored
            } else if (error.getDescription().toString().contains("net::ERR_SSL_PROTOCOL_ERROR")) {
                // ignored
            } else if (error.getDescription().toString().contains("net::ERR_INTERNET_DISCONNECTED")) {
                errorMessage = "";
                hasError = true;
                listener.onReceivedErrorCode(error.getErrorCode());
            } else if (error.getDescription().toString().contains("net::ERR_NAME_NOT_RESOLVED")) {
                errorMessage = AppPrefs.getInstance().getTranslation("mobileapp.errors.badHost");
                hasError = true;
                listener.onReceivedErrorCode(error.getErrorCode());
            } else if (error.getDescription().toString().contains("net::ERR_CONNECTION_TIMED_OUT")) {
                errorMessage = AppPrefs.getInstance().getTranslation("mobileapp.errors.connectionTimedout");
                hasError = true;
                listener.onReceivedErrorCode(error.getErrorCode());
            }
        }

    }

    @SuppressWarnings("deprecation")
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // Unlike the newer overload, this one reloads on content-length and SSL errors, once per
        // failing URL. reloadedUrl stops a repeating error from looping, and a different failing
        // URL starts a new attempt. A null failingUrl passes the host filter.
        if (description == null) {
            return;
        }
        if (failingUrl != null && !failingUrl.contains("guardweb.example/")) {
            return;
        }
        if (description.contains("net::ERR_CACHE_MISS")) {
            // ignored
        } else if (description.contains("net::ERR_CONTENT_LENGTH_MISMATCH")) {
            if (!TextUtils.equals(failingUrl, reloadedUrl)) {
                reloadedUrl = failingUrl;
                view.loadUrl(failingUrl);
            }
        } else if (description.contains("net::ERR_SSL_PROTOCOL_ERROR")) {
            if (!TextUtils.equals(failingUrl, reloadedUrl)) {
                reloadedUrl = failingUrl;
                view.loadUrl(failingUrl);
            }
        } else if (description.contains("net::ERR_INTERNET_DISCONNECTED")) {
            errorMessage = "";
            hasError = true;
            listener.onReceivedErrorCode(errorCode);
        } else if (description.contains("net::ERR_NAME_NOT_RESOLVED")) {
            errorMessage = AppPrefs.getInstance().getTranslation("mobileapp.errors.badHost");
            hasError = true;
            listener.onReceivedErrorCode(errorCode);
        } else if (description.contains("net::ERR_CONNECTION_TIMED_OUT")) {
            errorMessage = AppPrefs.getInstance().getTranslation("mobileapp.errors.connectionTimedout");
            hasError = true;
            listener.onReceivedErrorCode(errorCode);
        }
    }

    public void setOnline(boolean status) {
        // Nothing to do.
    }

}
