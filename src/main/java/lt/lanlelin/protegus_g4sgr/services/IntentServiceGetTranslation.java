/*
 * Downloads translated texts for a fixed set of keys and stores each one in AppPrefs under its
 * key. It runs as JobIntentService work queued through enqueueTranslations, and the incoming
 * intent is never read. Failures are logged through AppLogger and nothing is broadcast, so keys
 * that were not saved keep any value stored earlier.
 */
package lt.lanlelin.protegus_g4sgr.services;

import android.support.v4.app.JobIntentService;

import android.content.Context;
import android.content.Intent;

import lt.lanlelin.protegus_g4sgr.AppPrefs;
import lt.lanlelin.protegus_g4sgr.api.ApiClient;
import lt.lanlelin.protegus_g4sgr.model.TranslationsResponse;
import lt.lanlelin.protegus_g4sgr.util.AppLogger;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class IntentServiceGetTranslation extends JobIntentService {

    public IntentServiceGetTranslation() {}

    private void loadTranslations() {
        AppLogger.log(false, "ISGetTranslations", "Gaunami vertimai...");
        // The same array is both sent with the request and used to read the reply, so adding a key
        // here both requests it and stores it.
        String keys[] = {
                "mobileapp.errors.noConnection",
                "general.download.started",
                "general.download.finished",
                "mobileapp.errors.shortcutNotAvailable",
                "mobileapp.statuses.loadingSwitches",
                "mobileapp.titles.switchWidgetConfigurationHeader",
                "mobileapp.buttons.addWidget",
                "mobileapp.errors.switchListFailed",
                "mobileapp.buttons.logIn",
                "mobileapp.errors.notLoggedIn",
                "mobileapp.statuses.noSwitchesFound",
                "mobileapp.errors.connectionErrorTryAgain",
                "mobileapp.titles.clickToExit",
                "mobileapp.errors.pinTooShort",
                "mobileapp.statuses.loadingAreas",
                "mobileapp.statuses.noAreasFound",
                "mobileapp.titles.areaWidgetConfigurationHeader",
                "mobileapp.errors.areaListFailed",
                "systems.notifications.reactMessage",
                "mobileapp.errors.requestError",
                "systems.titles.bypassZones",
                "mobileapp.errors.areaPgmDisabled",
                "mobileapp.errors.areaPgmUnbound",
                "mobileapp.errors.badHost",
                "mobileapp.errors.connectionTimedout"
        };

        Call<TranslationsResponse> call = ApiClient.getApi().getTranslations(keys);
        Response<TranslationsResponse> response;
        try {
            response = call.execute();

            if (response.isSuccess()) {
                TranslationsResponse body = response.body();
                if (body.isSuccess()) {
                    // The translations arrive as JSON object text keyed by the same names that
                    // were requested.
                    JSONObject response_json = new JSONObject(body.getTranslations());

                    for(String key : keys) {
                        // getString throws for a missing key, which ends the loop. Keys before it
                        // stay saved, and later ones keep their old values.
                        String result = response_json.getString(key);
                        AppPrefs.getInstance().saveTranslation(key, result);
                    }
                } else {
                    AppLogger.log(false, "ISGetTranslations", "Kazkodel nepavyko gauti vertimu. Atsakymas neigiamas.");
                }
            } else {
                // errorBody().string() reads the whole error body as text so it can be logged.
                String error_string = response.errorBody().string();
                AppLogger.log(false, "ISGetTranslations", "Nepavyko gauti vertimu: " + error_string);
            }
        } catch (Exception e) {
            // Every failure lands here, including a missing key or an unparsable body, and is only
            // logged.
            AppLogger.log(false, "ISGetTranslations", e.toString());
        }
        AppLogger.log(false, "ISGetTranslations", "Baigta");
    }

    @Override
    protected void onHandleWork(Intent intent) {
        this.handleIntent(intent);
    }

    protected void handleIntent(Intent intent) {
        // The intent is ignored, because every run loads the same fixed key set.
        loadTranslations();
    }

    public static void enqueueTranslations(Intent work, Context context) {
        // JobIntentService needs a fixed job id per service class, and this one uses 2.
        JobIntentService.enqueueWork(context, IntentServiceGetTranslation.class, 2, work);
    }
}
