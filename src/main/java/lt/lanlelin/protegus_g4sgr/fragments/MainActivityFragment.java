/*
 * Shows a portal page in a WebView with JavaScript on, and exposes this fragment to page script as
 * "jsi". The URL comes from the "url" argument that newInstance sets, and onCreateView loads it.
 * ProtegusWebViewClient reports load start, load finish and errors back through the PageListener
 * methods, and onPageLoadStarted keeps currentUrl in step with the page being shown. onBackPressed
 * hands the WebView to the client's updateBackButton. setBackButtonUrl, called from page script,
 * either opens the resolved link or, for "close", finishes the activity only on a second call
 * within two seconds.
 */
package lt.lanlelin.protegus_g4sgr.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.gson.Gson;

import java.net.URI;

import lt.lanlelin.protegus_g4sgr.AppPrefs;
import lt.lanlelin.protegus_g4sgr.R;
import lt.lanlelin.protegus_g4sgr.model.ConnectionConfig;
import lt.lanlelin.protegus_g4sgr.util.AppLogger;
import lt.lanlelin.protegus_g4sgr.web.ProtegusWebViewClient;

/** The portal's pages in a WebView, with the "jsi" interface that the injected scripts call. */
public class MainActivityFragment extends Fragment implements ProtegusWebViewClient.PageListener {
    private WebView webView;
    private ProgressBar progressBar;
    private ProtegusWebViewClient client;
    /**
     * Base for resolving relative back links: it starts as the argument URL and is replaced each
     * time a page starts loading.
     */
    private String currentUrl;
    /**
     * Uptime in milliseconds of the last "close" that only showed the exit toast; 0 means there
     * has been none, so a first "close" never finishes the activity.
     */
    private long closeAskedAt = 0;

    /**
     * The URL travels in the arguments bundle under "url", which onCreateView reads back, so it is
     * still there when the system recreates the fragment.
     */
    public static MainActivityFragment newInstance(String url) {
        MainActivityFragment fragment = new MainActivityFragment();
        Bundle args = new Bundle();
        args.putString("url", url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main, container, false);
        progressBar = view.findViewById(R.id.progress_bar);
        webView = view.findViewById(R.id.web_view);
        // JavaScript must be enabled for page scripts to run at all, including the calls they make
        // to "jsi".
        webView.getSettings().setJavaScriptEnabled(true);
        // The client gets this fragment as its PageListener, so load and error events come back to
        // the override methods below.
        client = new ProtegusWebViewClient(getActivity(), this);
        webView.setWebViewClient(client);
        // Page script sees this object as window.jsi, and only the methods marked
        // @JavascriptInterface can be called from it.
        webView.addJavascriptInterface(this, "jsi");
        currentUrl = getArguments().getString("url");
        webView.loadUrl(currentUrl);
        return view;
    }

    @JavascriptInterface
    public void onSocketParamsGot(String json) {
        try {
            // Page script passes the connection settings as JSON; Gson maps them onto
            // ConnectionConfig and the client opens the socket. Malformed JSON or a failed connect
            // is only logged.
            client.connectSocket(webView, new Gson().fromJson(json, ConnectionConfig.class));
        } catch (Exception e) {
            AppLogger.log(true, "MainActivityFragment", "Socket not connected: " + e);
        }
    }

    /** The page's back button: its href, or "close" when the page has none. */
    @JavascriptInterface
    public void setBackButtonUrl(final String url) {
        // JavaScript interface calls arrive on a WebView background thread, so the navigation,
        // finish and toast work is posted to the UI thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!url.equals("close")) {
                    webView.loadUrl(URI.create(currentUrl).resolve(url).toString());
                } else if (closeAskedAt != 0 && SystemClock.uptimeMillis() - closeAskedAt < 2000) {
                    getActivity().finish();
                } else {
                    closeAskedAt = SystemClock.uptimeMillis();
                    Toast.makeText(getActivity(), AppPrefs.getInstance().getTranslation("mobileapp.titles.clickToExit"), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    public void onBackPressed() {
        client.updateBackButton(webView);
    }

    @Override
    public void onReceivedErrorCode(int errorCode) {
        // The client's own message wins; an empty one falls back to the translated no-connection
        // text.
        String message = client.getErrorMessage();
        if (message.isEmpty()) {
            message = AppPrefs.getInstance().getTranslation("mobileapp.errors.noConnection");
        }
        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onPageLoadStarted(String currentUrl) {
        this.currentUrl = currentUrl;
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPageLoadFinished(String currentUrl) {
        progressBar.setVisibility(View.GONE);
    }
}
