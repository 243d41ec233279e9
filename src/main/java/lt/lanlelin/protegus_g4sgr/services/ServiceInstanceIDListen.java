/*
 * Reacts to a Firebase instance-token refresh by queuing a job for IntentServiceGCMRegistration
 * with the action "action_register_to_gcm_and_send_token". The job is queued only when AppPrefs
 * already holds a non-empty local token. Failures are logged and the refresh is not retried.
 */
package lt.lanlelin.protegus_g4sgr.services;

import android.content.Context;
import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import lt.lanlelin.protegus_g4sgr.AppContext;
import lt.lanlelin.protegus_g4sgr.AppPrefs;
import lt.lanlelin.protegus_g4sgr.util.AppLogger;

public class ServiceInstanceIDListen extends FirebaseInstanceIdService {

    /**
     * Unlike the message listener, this checks the application context first and the app-wide
     * context second. The service itself is the last fallback, so the result is never null.
     */
    private Context getContext() {
        Context context = this.getApplicationContext();
        if (context == null) {
            context = AppContext.getAppContext();
        }

        if (context == null) {
            context = this;
        }

        return context;

    }

    @Override
    public void onTokenRefresh() {
        FirebaseInstanceId.getInstance().getToken();

        try {
            // An empty stored local token skips re-registration entirely.
            if (!AppPrefs.getInstance().getLocalToken().equals("")) {
                Context context = this.getContext();
                if (context == null) {
                    this.logMessage("Token refresh negalimas, nes nepavyko gaut konteksto.");
                    return;
                }

                Intent work = new Intent(this, IntentServiceGCMRegistration.class);
                work.setAction("action_register_to_gcm_and_send_token");
                // The work intent is built with the service as its context, while the resolved
                // context is passed for enqueueing.
                IntentServiceGCMRegistration.enqueueWork(work, context);
            }
        } catch (Exception e) {
            // Messages with text go to AppLogger, while exceptions without a message go to the
            // local logMessage.
            if (e.getMessage() != null) {
                AppLogger.log(false, "ServiceInstanceIDListen", e.getMessage());
            } else {
                this.logMessage("Token refresh nepavyko, bet klaidos teksto negauta.");
            }
        }
    }

    private void logMessage(String message) {
    }
}
