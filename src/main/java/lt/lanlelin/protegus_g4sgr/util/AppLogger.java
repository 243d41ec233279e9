package lt.lanlelin.protegus_g4sgr.util;

import android.util.Log;

import java.util.concurrent.atomic.AtomicInteger;

public class AppLogger {
    private static final AtomicInteger requestCode = new AtomicInteger();

    public static void log(boolean error, String tag, String message) {
        if (error) {
            Log.e(tag, message);
        } else {
            Log.d(tag, message);
        }
    }

    /**
     * A new code on every call, so each PendingIntent keeps its own extras.
     */
    public static int getRequestCode() {
        return requestCode.incrementAndGet();
    }
}
