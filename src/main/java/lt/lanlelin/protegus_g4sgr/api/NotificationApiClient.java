/*
 * Builds a second Retrofit client, separate from ApiClient's, against the same portal URL, and
 * exposes the NotificationApi proxy through getNotificationApi. Its OkHttp client carries the same
 * interceptor, adding the WebView's portal cookies to each request.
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

public class NotificationApiClient {
    /**
     * Reading ApiClient.PORTAL_URL triggers ApiClient's class initialisation first, which also
     * builds ApiClient's own Retrofit instance.
     */
    private static final Retrofit retrofit = new Retrofit.Builder().baseUrl(ApiClient.PORTAL_URL).client(createHttpClient()).addConverterFactory(GsonConverterFactory.create()).build();
    private static final NotificationApi notificationApi = retrofit.create(NotificationApi.class);

    public static NotificationApi getNotificationApi() {
        return notificationApi;
    }

    private static OkHttpClient createHttpClient() {
        // Sends the WebView session cookies along with every API request
        Interceptor cookieInterceptor = new Interceptor() {
            @Override
            public Response intercept(Interceptor.Chain chain) throws IOException {
                String cookie = CookieManager.getInstance().getCookie(ApiClient.PORTAL_URL);
                Request.Builder builder = chain.request().newBuilder();
                // With no stored cookies getCookie returns null, and no Cookie header is added.
                if (cookie != null) {
                    builder.addHeader("Cookie", cookie);
                }
                return chain.proceed(builder.build());
            }
        };
        return new OkHttpClient().newBuilder().addNetworkInterceptor(cookieInterceptor).build();
    }
}
