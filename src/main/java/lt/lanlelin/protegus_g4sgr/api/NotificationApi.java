/*
 * Declares the one portal call that registers a new push token alongside the old one. Retrofit
 * appends the two token parameters after the fixed device_type and version query already in the
 * relative URL.
 */
package lt.lanlelin.protegus_g4sgr.api;

import lt.lanlelin.protegus_g4sgr.model.AckResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface NotificationApi {
    @GET("api/notifications/update-token?device_type=android&version=3")
    Call<AckResponse> updateDeviceToken(@Query("device_token") String deviceToken, @Query("device_old_token") String deviceOldToken);
}
