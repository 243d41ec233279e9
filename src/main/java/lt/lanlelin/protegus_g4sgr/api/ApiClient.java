/*
 * Builds one shared Retrofit client for the portal when the class first loads, and hands out its
 * ApiService proxy through getApi. Every request passes through an OkHttp interceptor that copies
 * the Android WebView's cookies for the portal URL into a Cookie header. As a result, API calls
 * run under whatever session the WebView holds.
 */
package lt.lanlelin.protegus_g4sgr.api;

import android.webkit.CookieManager;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.GsonConverterFactory;
import retrofit2.Retrofit;

public class ApiClient {
    /** The portal.url setting; by default the portal itself. */
    public static final String PORTAL_URL = System.getProperty("portal.url", "https://m.portal.example/");
    /**
     * Must stay below PORTAL_URL: static fields initialise in text order, and PORTAL_URL is not a
     * compile-time constant, so moving this line up would pass null to baseUrl.
     */
    private static final Retrofit retrofit = new Retrofit.Builder().baseUrl(PORTAL_URL).client(createHttpClient()).addConverterFactory(GsonConverterFactory.create()).build();
    private static final ApiService api = retrofit.create(ApiService.class);

    public static ApiService getApi() {
        return api;
    }

    private static OkHttpClient createHttpClient() {
        // Sends the WebView session cookies along with every API request
        Interceptor cookieInterceptor = new Interceptor() {
            @Override
            public Response intercept(Interceptor.Chain chain) throws IOException {
                String cookie = CookieManager.getInstance().getCookie(PORTAL_URL);
                Request.Builder builder = chain.request().newBuilder();
                // With no stored cookies getCookie returns null, and the request goes out
                // unchanged.
                if (cookie != null) {
                    builder.addHeader("Cookie", cookie);
                }
                return chain.proceed(builder.build());
            }
        };
        // A network interceptor runs once per network request, redirects included, so each hop
        // reads the cookie store again.
        return new OkHttpClient().newBuilder().addNetworkInterceptor(cookieInterceptor).build();
    }
}
