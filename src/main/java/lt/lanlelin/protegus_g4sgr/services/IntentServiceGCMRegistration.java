/*
 * Obtains the Firebase messaging token and registers it with the notification server, running as
 * queued background work. enqueueWork queues an intent whose action chooses the path: fetch a
 * fresh token and send it if a user is logged in, fetch it without sending, or send the FCM token
 * already held in AppPrefs. A fetch first clears the registered flag and restores the FCM token
 * preference from the local token. It then saves the new token, or an empty string if the fetch
 * fails, as the local token. A send marks the token registered and stores it as the FCM token only
 * when the server acknowledges success.
 */
package lt.lanlelin.protegus_g4sgr.services;

import android.support.v4.app.JobIntentService;

import android.content.Context;
import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;

import lt.lanlelin.protegus_g4sgr.AppContext;
import lt.lanlelin.protegus_g4sgr.AppPrefs;
import lt.lanlelin.protegus_g4sgr.R;
import lt.lanlelin.protegus_g4sgr.api.NotificationApiClient;
import lt.lanlelin.protegus_g4sgr.model.AckResponse;
import lt.lanlelin.protegus_g4sgr.util.AppLogger;

import retrofit2.Response;

public class IntentServiceGCMRegistration extends JobIntentService {

    // Copies the locally stored token into the FCM token preference
    private void restoreToken() {
        String gcmToken = AppPrefs.getInstance().getLocalToken();
        // An empty local token leaves the FCM token preference untouched.
        if (!gcmToken.isEmpty()) {
            AppPrefs.getInstance().setFcmToken(gcmToken);
        }
    }

    @Override
    protected void onHandleWork(Intent intent) {
        handleAction(intent);
    }

    protected void handleAction(Intent intent) {
        if (intent == null) {
            return;
        }

        logMessage("Service GCM register started...");

        try {
            String action = intent.getAction();
            if (action == null) {
                logMessage("Action is null");
                return;
            }
            // Any other action matches no case and does nothing.
            switch (action) {
                case "action_register_to_gcm_and_send_token": {
                    fetchAndRegisterToken(true);
                    break;
                }
                case "action_register_to_gcm": {
                    fetchAndRegisterToken(false);
                    break;
                }
                case "action_send_token": {
                    sendTokenToServer(AppPrefs.getInstance().getFcmToken());
                    break;
                }
            }

        } catch (Exception ex) {
            if (ex.getMessage() != null)
                logMessage(ex.getMessage());
            else {
                logMessage("Nepavyko atlikti veiksmo su GCM tokenu ir nebuvo klaidos teksto.");
            }
        }
    }

    public static void enqueueWork(Intent intent, Context context) {
        // Job id 1 is fixed, so all work for this service shares one id.
        JobIntentService.enqueueWork(context, IntentServiceGCMRegistration.class, 1, intent);
    }

    private void fetchAndRegisterToken(boolean sendToken) {
        // Cleared first, so a failed fetch or send leaves the token marked unregistered.
        AppPrefs.getInstance().setTokenRegistered(false); //reset app gcm register status
        restoreToken();

        String token;

        try {
            token = FirebaseInstanceId.getInstance().getToken(getString(R.string.gcm_sender_id),
                    "FCM");

            logMessage("GCM Registration Token: " + token);

            if (sendToken) {
                if (AppContext.getInstance().isLoggedIn()) {
                    sendTokenToServer(token);
                }
            }

        } catch (Exception e) {
            logMessage("Failed to complete token refresh " + e.getCause());
            // The empty token is then saved as the local token, and restoreToken skips it later.
            token = "";
        }

        AppPrefs.getInstance().setLocalToken(token);
    }

    private void sendTokenToServer(String token) {
        try {
            logMessage("Send FCM token [Param1:" + AppPrefs.getInstance().getLocalToken() + "] [Param2:" + token + "]");
            // When called from fetchAndRegisterToken, this runs before the new token is saved as
            // the local token. The second argument is therefore still the previous local token.
            Response<AckResponse> resp = NotificationApiClient.getNotificationApi().updateDeviceToken(token, AppPrefs.getInstance().getLocalToken()).execute();
            if (resp.isSuccess()) {
                AckResponse result = resp.body();
                if (result != null) {
                    logMessage("status " + result.isSuccess());
                    if (result.isSuccess()) {
                        AppPrefs.getInstance().setTokenRegistered(true);
                        AppPrefs.getInstance().setFcmToken(token);
                    }
                }
            } else {
                AppLogger.log(false, "GCMRegistration", resp.errorBody().toString());
            }
        } catch (Exception ex) {
            logMessage(ex.toString());
        }
    }

    private void logMessage(String msg) {
        // Logging is a no-op.
    }
}
