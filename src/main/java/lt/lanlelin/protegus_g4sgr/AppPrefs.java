/*
 * Reads and writes the app's settings in one private SharedPreferences file: tokens, translated
 * texts and a notification counter. Each getter returns "" or 0 when its key was never written.
 */
package lt.lanlelin.protegus_g4sgr;

import android.content.Context;
import android.content.SharedPreferences;

/** The app's own settings, kept in its SharedPreferences. */
public class AppPrefs {
    private static final AppPrefs instance = new AppPrefs();

    public static AppPrefs getInstance() {
        return instance;
    }

    private SharedPreferences prefs() {
        // The file is looked up on every call through AppContext, so AppContext must already be
        // created. Writes use apply(), so later reads see the new value at once while the disk
        // write happens in the background.
        return AppContext.getAppContext().getSharedPreferences("lt.lanlelin.protegus_g4sgr.AppPrefs", Context.MODE_PRIVATE);
    }

    public String getLocalToken() {
        return prefs().getString("local_token", "");
    }

    public void setLocalToken(String token) {
        prefs().edit().putString("local_token", token).apply();
    }

    public String getFcmToken() {
        return prefs().getString("fcm_token", "");
    }

    public void setFcmToken(String token) {
        prefs().edit().putString("fcm_token", token).apply();
    }

    public void setTokenRegistered(boolean registered) {
        prefs().edit().putBoolean("token_registered", registered).apply();
    }

    public String getTranslation(String key) {
        // Translation keys are stored with a "translation." prefix, so key "a.b" lives under
        // "translation.a.b".
        return prefs().getString("translation." + key, "");
    }

    public void saveTranslation(String key, String text) {
        prefs().edit().putString("translation." + key, text).apply();
    }

    public int getNotificationCounter() {
        return prefs().getInt("notification_counter", 0);
    }

    public void setNotificationCounter(int counter) {
        prefs().edit().putInt("notification_counter", counter).apply();
    }
}
