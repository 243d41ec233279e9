package lt.lanlelin.protegus_g4sgr.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import lt.lanlelin.protegus_g4sgr.AppPrefs;

/** An activity that acts through the portal's services and closes when they reply. */
abstract class ServiceReplyActivity extends Activity {
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onReply(intent);
        }
    };

    /** Starts taking the services' replies, which come to onReply. */
    protected void listen() {
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("lt.protegus_g4sgr.BROADCAST"));
    }

    protected abstract void onReply(Intent reply);

    /** Shows a failed reply's message and closes; false when the reply tells of no failure. */
    protected boolean failed(Intent reply) {
        if (reply.hasExtra("connection_error")) {
            close(AppPrefs.getInstance().getTranslation("mobileapp.errors.noConnection"));
        } else if (reply.hasExtra("request_error")) {
            close(AppPrefs.getInstance().getTranslation("mobileapp.errors.requestError"));
        } else if (reply.hasExtra("error")) {
            close(reply.getStringExtra("error"));
        } else {
            return false;
        }
        return true;
    }

    protected void close(String message) {
        if (message != null && !message.isEmpty()) {
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onDestroy();
    }
}
