/*
 * Declares the portal's HTTP endpoints as a Retrofit interface. Retrofit, configured in ApiClient,
 * turns each method into a Call whose JSON reply Gson maps onto the model class in its type. Most
 * reads, and even state changes such as setAreaStatus, use GET with query parameters. Bypass,
 * react and PGM updates use POST with ids in the path.
 */
package lt.lanlelin.protegus_g4sgr.api;

import java.util.Map;

import lt.lanlelin.protegus_g4sgr.model.AreaListResponse;
import lt.lanlelin.protegus_g4sgr.model.ArmResult;
import lt.lanlelin.protegus_g4sgr.model.AreaStatus;
import lt.lanlelin.protegus_g4sgr.model.BasicResponse;
import lt.lanlelin.protegus_g4sgr.model.BypassResponse;
import lt.lanlelin.protegus_g4sgr.model.DeviceIdResponse;
import lt.lanlelin.protegus_g4sgr.model.PgmResponse;
import lt.lanlelin.protegus_g4sgr.model.PgmStatus;
import lt.lanlelin.protegus_g4sgr.model.SwitchIconsResponse;
import lt.lanlelin.protegus_g4sgr.model.SwitchListResponse;
import lt.lanlelin.protegus_g4sgr.model.SwitchStatus;
import lt.lanlelin.protegus_g4sgr.model.SyncShortcutsResponse;
import lt.lanlelin.protegus_g4sgr.model.TranslationsResponse;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface ApiService {
    @GET("/api/get-area-list")
    Call<AreaListResponse> getAreaList();

    @GET("/api/get-area-status")
    Call<AreaStatus> getAreaStatus(@Query("area_id") String areaId);

    @GET("/api/get-pgm-status")
    Call<PgmStatus> getPgmStatus(@Query("pgm_id") String pgmId);

    /**
     * Array query parameters are repeated once per element, so {3, 5} becomes
     * numbers[]=3&numbers[]=5, and an empty array adds nothing.
     */
    @GET("/api/get-switch-icons")
    Call<SwitchIconsResponse> getSwitchIcons(@Query("numbers[]") int[] numbers);

    @GET("/api/get-switch-pgm-list")
    Call<SwitchListResponse> getSwitchPgmList();

    @GET("/api/get-switch-status")
    Call<SwitchStatus> getSwitchStatus(@Query("item_id") String itemId);

    /**
     * Paths without a leading slash resolve against the base URL's path, while those starting with
     * '/' replace it. With the default base, whose path is '/', api/get-translation and
     * /api/get-translation reach the same URL.
     */
    @GET("api/get-translation")
    Call<TranslationsResponse> getTranslations(@Query("key[]") String[] keys);

    @GET("/api/set-area-status")
    Call<ArmResult> setAreaStatus(@Query("area_id") String areaId, @Query("pin") String pin, @Query("new_state") String newState);

    @GET("api/set-id")
    Call<DeviceIdResponse> setDeviceId(@Query("device_id") String deviceId, @Query("parameters[]") String[] parameters);

    @GET("/api/sync-shortcuts")
    Call<SyncShortcutsResponse> syncShortcuts(@Query("shortcuts[]") String[] shortcuts, @Query("device_id") String deviceId);

    /**
     * Each map entry becomes a form field in the POST body, and the system id goes into the path
     * unencoded, so 12 gives system/view/12/area/bypass-zones.
     */
    @FormUrlEncoded
    @POST("system/view/{systemObj}/area/bypass-zones")
    Call<BypassResponse> bypassZones(@Path(encoded = true, value = "systemObj") Integer systemId, @Query("bypass_area_id") Integer areaId, @Query("pin_bypass") String pin, @FieldMap Map<String, String> zoneMap);

    @POST("system/view/{systemObj}/react/{areaObj}")
    Call<BasicResponse> reactArea(@Path(encoded = true, value = "systemObj") Integer systemId, @Path(encoded = true, value = "areaObj") Integer areaId);

    /**
     * systemId is a String here and is inserted into the path as is, without percent-encoding.
     */
    @POST("/system/view/{systemObj}/pgm/status")
    Call<PgmResponse> updatePgmStatus(@Path(encoded = true, value = "systemObj") String systemId, @Query("id") Integer pgmId, @Query("state") Integer state);
}
