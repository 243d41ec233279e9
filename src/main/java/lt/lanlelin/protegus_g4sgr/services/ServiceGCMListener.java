/*
 * Handles incoming Firebase data messages. Each message first advances a rotating notification
 * counter, then branches on its "type". "pgm" and "area" messages update app shortcuts (API 25+)
 * and home-screen widgets for the given id without showing anything. Every other message,
 * including one without a type, becomes a system notification. That notification takes its text,
 * title, status icon, sound and optional link path from the message map, uses one of three
 * channels on Android O+, and is posted with the counter as its id. The NotificationManager used
 * for channel setup is cached in a static field shared by all instances.
 */
package lt.lanlelin.protegus_g4sgr.services;

import android.support.v4.app.NotificationCompat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.view.View;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import lt.lanlelin.protegus_g4sgr.AppContext;
import lt.lanlelin.protegus_g4sgr.AppPrefs;
import lt.lanlelin.protegus_g4sgr.AreaWidget;
import lt.lanlelin.protegus_g4sgr.R;
import lt.lanlelin.protegus_g4sgr.ShortcutHelper;
import lt.lanlelin.protegus_g4sgr.SwitchWidget;
import lt.lanlelin.protegus_g4sgr.util.AppLogger;

public class ServiceGCMListener extends FirebaseMessagingService {
    /**
     * Filled on first use for channel setup on Android O+. Posting uses a separate local manager,
     * because the pre-O path never fills this field.
     */
    private static NotificationManager notificationManager = null;

    /**
     * Lollipop and later get the white silhouette icon, and older versions get the launcher icon.
     */
    private int getNotificationIcon() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return R.drawable.white_notif_icon;
        }

        return R.mipmap.ic_launcher;
    }

    /**
     * Tries the app-wide context first, then the application context, then the service itself.
     * Because the last fallback is this, the result is never null.
     */
    private Context getContext() {
        Context context = AppContext.getAppContext();
        if (context == null) {
            context = this.getApplicationContext();
        }

        if (context == null) {
            context = this;
        }

        return context;
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        AppLogger.log(false, "MyGcmListenerService", "Notification received");
        // Only the data payload is read. The map is raw, so each value is read through toString().
        Map data = remoteMessage.getData();
        handleMessage(data);
    }

    /**
     * On Lollipop+ the values "1" to "7" each choose a status drawable, for example "3" chooses
     * icon_status_armed. Any other value, and every value before Lollipop, gives the launcher
     * icon.
     */
    private Bitmap getStatusBitmap(String value) {
        Bitmap largeIcon;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (value.contentEquals("3")) {
                largeIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_status_armed);
            } else if (value.contentEquals("4")) {
                largeIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_status_disarmed);
            } else if (value.contentEquals("1")) {
                largeIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_event_online);
            } else if (value.contentEquals("2")) {
                largeIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_event_offline);
            } else if (value.contentEquals("5")) {
                largeIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_status_stay);
            } else if (value.contentEquals("6")) {
                largeIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_status_sleep);
            } else if (value.contentEquals("7")) {
                largeIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_event_alarm);
            } else {
                largeIcon = BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher);
            }
        } else {
            largeIcon = BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher);
        }

        return largeIcon;
    }

    private void handleMessage(Map message) {
        // Notification id rotates and wraps around after 50.
        int notificationNumber = AppPrefs.getInstance().getNotificationCounter();
        // The counter cycles through 0–50, so 51 notification ids are in use before one is reused.
        // A stored 7 becomes 8 and a stored 50 becomes 0. It advances even for pgm and area
        // messages, which post nothing.
        if (notificationNumber >= 50) {
            notificationNumber = 0;
        } else {
            notificationNumber++;
        }
        AppPrefs.getInstance().setNotificationCounter(notificationNumber);

        String messageType = "";
        if (message.containsKey("type")) {
            // Without a "type" key messageType stays empty, and the message falls through to the
            // notification branch.
            messageType = message.get("type").toString();
        }

        if (messageType.contentEquals("pgm")) {
            if (!message.containsKey("id")) {
                return;
            }

            // Integer.valueOf throws NumberFormatException on a non-numeric id, and this method
            // does not catch it.
            int pgmId = Integer.valueOf(message.get("id").toString());

            boolean isOn = false;
            // Only the exact string "1" turns the switch on. "true" does not count here, unlike
            // the area flags below.
            if (message.containsKey("on") && message.get("on").toString().contentEquals("1")) {
                isOn = true;
            }

            boolean isEnabled = false;
            if (message.containsKey("enabled") && message.get("enabled").toString().contentEquals("1")) {
                isEnabled = true;
            }

            String iconNumber = "";
            if (message.containsKey("icon_number")) {
                iconNumber = message.get("icon_number").toString();
            }
            // An empty icon number becomes "0" so the Integer.valueOf below gets a number. A
            // non-numeric value would still throw.
            if (iconNumber == null || iconNumber.contentEquals("")) {
                iconNumber = "0";
            }

            Context context = this.getContext();
            if (context == null) {
                return;
            }

            // The shortcut update runs only on API 25 (N_MR1) and above, while widgets are
            // refreshed on every version.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                ShortcutHelper shortcutHelper = new ShortcutHelper(context);
                shortcutHelper.updateShortcut(pgmId, isOn, isEnabled, iconNumber, "pgm_id", "");
            }

            SwitchWidget.refreshWidgetsForProgram(context, pgmId, isOn, Integer.valueOf(iconNumber));
        } else if (messageType.contentEquals("area")) {
            if (!message.containsKey("id")) {
                return;
            }

            int areaId = Integer.valueOf(message.get("id").toString());

            String alarmed = "";
            if (message.containsKey("alarmed")) {
                alarmed = message.get("alarmed").toString();
            }
            // Area flags accept either "1" or "true", and any other value or a missing key gives
            // false.
            boolean isAlarmed = alarmed.contentEquals("1") || alarmed.contentEquals("true");

            String status = "";
            if (message.containsKey("status")) {
                status = message.get("status").toString();
            }
            if (status == null || status.contentEquals("")) {
                status = "0";
            }

            boolean isBoundToPgm = message.containsKey("is_bound_to_pgm") &&
                    (message.get("is_bound_to_pgm").toString().contentEquals("1") ||
                            message.get("is_bound_to_pgm").toString().contentEquals("true"));

            boolean isPgmEnabled = message.containsKey("pgm_enabled") &&
                    (message.get("pgm_enabled").toString().contentEquals("1") ||
                            message.get("pgm_enabled").toString().contentEquals("true"));

            Context context = this.getContext();
            if (context == null) {
                return;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                ShortcutHelper shortcutHelper = new ShortcutHelper(context);
                // Area shortcuts are always marked enabled, and the area status string goes where
                // the pgm branch passes its icon number.
                shortcutHelper.updateShortcut(areaId, isAlarmed, true, status, "area_id", "area");
            }

            AreaWidget.refreshWidgetsForArea(context, areaId, isAlarmed, Integer.valueOf(status), isBoundToPgm, isPgmEnabled);
        } else {
            String body = "";
            if (message.containsKey("message")) {
                body = message.get("message").toString();
            }

            String status = "";
            if (message.containsKey("icon")) {
                status = message.get("icon").toString();
            }

            String systemName = null;
            if (message.containsKey("systemName")) {
                systemName = message.get("systemName").toString();
            }

            String sound = null;
            if (message.containsKey("sound")) {
                sound = message.get("sound").toString();
            }

            String customSound = null;
            if (message.containsKey("customSound")) {
                customSound = message.get("customSound").toString();
            }

            Uri soundUri = null;
            // Sound plays only when "sound" is exactly "true". It uses the default notification
            // tone, replaced by the bundled alert resource when customSound is exactly
            // "customSound.wav".
            if (sound != null && sound.contentEquals("true")) {
                soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

                if (customSound != null && customSound.equals("customSound.wav")) {
                    soundUri = Uri.parse("android.resource://" + this.getPackageName() + "/" + R.raw.alert);
                }

                AppLogger.log(false, "MyGcmListenerService", "play sound");
            } else {
                AppLogger.log(false, "MyGcmListenerService", "play sound - no");
            }

            NotificationCompat.Builder builder;

            // On Android O+ a notification's sound comes from its channel, so three channels each
            // fix one behaviour (default tone, silent, alert tone) and the builder chooses among
            // them.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (ServiceGCMListener.notificationManager == null) {
                    ServiceGCMListener.notificationManager = this.getSystemService(NotificationManager.class);
                }

                if (ServiceGCMListener.notificationManager == null) {
                    return;
                }

                NotificationChannel channel;

                // The "protegus_ch" channel is deleted on every notification message.
                ServiceGCMListener.notificationManager.deleteNotificationChannel("protegus_ch");

                // Each channel is created only if it is missing. An existing channel keeps its
                // settings, because an app cannot change a channel's sound once the channel
                // exists.
                if (ServiceGCMListener.notificationManager.getNotificationChannel("protegus_sound") == null) {
                    channel = new NotificationChannel("protegus_sound",
                            "Notifications (Phone default sound)",
                            NotificationManager.IMPORTANCE_DEFAULT);

                    channel.setDescription("");
                    ServiceGCMListener.notificationManager.createNotificationChannel(channel);
                }

                if (ServiceGCMListener.notificationManager.getNotificationChannel("protegus_muted") == null) {
                    channel = new NotificationChannel("protegus_muted",
                            "Notifications (No sound)",
                            NotificationManager.IMPORTANCE_DEFAULT);

                    channel.setDescription("");
                    channel.setSound(null, null);
                    ServiceGCMListener.notificationManager.createNotificationChannel(channel);
                }

                if (ServiceGCMListener.notificationManager.getNotificationChannel("protegus_alert") == null) {
                    channel = new NotificationChannel("protegus_alert",
                            "Notifications (Alert sound)",
                            NotificationManager.IMPORTANCE_DEFAULT);

                    channel.setDescription("");
                    channel.setSound(Uri.parse("android.resource://" + this.getPackageName() + "/" + R.raw.alert), null);
                    ServiceGCMListener.notificationManager.createNotificationChannel(channel);
                }

                if (soundUri != null) {
                    // Any non-null customSound value sends the notification to the alert channel,
                    // whose own sound applies on O+ whatever soundUri holds.
                    if (customSound != null) {
                        builder = new NotificationCompat.Builder(this, "protegus_alert");
                    } else {
                        builder = new NotificationCompat.Builder(this, "protegus_sound");
                    }
                    builder.setSound(soundUri);
                } else {
                    builder = new NotificationCompat.Builder(this, "protegus_muted");
                }
            } else {
                // Before O there are no channels, so the builder is created without one and the
                // sound is set directly on it.
                builder = new NotificationCompat.Builder(this);

                if (soundUri != null) {
                    builder.setSound(soundUri);
                }
            }

            builder.setContentText(body);
            builder.setSmallIcon(this.getNotificationIcon());
            builder.setAutoCancel(true);

            if (systemName != null) {
                builder.setContentTitle(systemName);
            } else {
                builder.setContentTitle(this.getResources().getString(R.string.app_name));
            }

            boolean hasStatusBitmap = false;

            // A missing "icon" key leaves status empty, which is not "0", so the launcher bitmap
            // is still set as the large icon and hasStatusBitmap becomes true.
            if (status != null && !status.contentEquals("0")) {
                Bitmap largeIcon = this.getStatusBitmap(status);
                hasStatusBitmap = true;

                // On Nougat+ a bitmap wider than it is tall is stretched to exactly the system
                // large-icon width and height, without filtering and without keeping its aspect
                // ratio.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N &&
                        largeIcon.getWidth() > largeIcon.getHeight()) {
                    int previewHeight = (int) this.getResources().getDimension(android.R.dimen.notification_large_icon_height);
                    int previewWidth = (int) this.getResources().getDimension(android.R.dimen.notification_large_icon_width);

                    largeIcon = Bitmap.createScaledBitmap(largeIcon, previewWidth, previewHeight, false);
                }

                builder.setLargeIcon(largeIcon);
            }

            // BigTextStyle lets a long body expand in the shade instead of being cut to one line.
            this.applyBigText(builder, body);

            if (message.containsKey("path")) {
                String path = message.get("path").toString();

                if (path != null && !path.isEmpty()) {
                    Context context = this.getContext();

                    if (context != null) {
                        Intent openLinkIntent = new Intent(context, IServiceOpenNotification.class);
                        openLinkIntent.putExtra("path", path);
                        // Using the counter as the request code gives each notification its own
                        // PendingIntent instead of reusing an earlier one with a different path.
                        // FLAG_ONE_SHOT allows the PendingIntent to be sent only once.
                        PendingIntent openLinkPendingIntent = PendingIntent.getService(context, notificationNumber, openLinkIntent, PendingIntent.FLAG_ONE_SHOT);
                        builder.setContentIntent(openLinkPendingIntent);
                    }
                }
            }

            NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager == null) {
                return;
            }

            Notification notification = builder.build();
            if (notification == null) {
                return;
            }

            // On API 21-23 hide the system "right_icon" view when a large icon is shown.
            if (hasStatusBitmap && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
                    Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                // The "right_icon" view id is looked up by name in the android package at runtime.
                // getIdentifier returns 0 when it is not found, and then nothing is hidden.
                int rightNotificationIconId = getResources().getIdentifier("right_icon", "id",
                        android.R.class.getPackage().getName());

                if (rightNotificationIconId != 0) {
                    if (notification.contentView != null) {
                        notification.contentView.setViewVisibility(rightNotificationIconId, View.INVISIBLE);
                    }

                    if (notification.headsUpContentView != null) {
                        notification.headsUpContentView.setViewVisibility(rightNotificationIconId, View.INVISIBLE);
                    }

                    if (notification.bigContentView != null) {
                        notification.bigContentView.setViewVisibility(rightNotificationIconId, View.INVISIBLE);
                    }
                }
            }

            // Posting with an id that is already shown replaces that notification, which happens
            // once the counter wraps from 50 back to 0.
            notificationManager.notify(notificationNumber, notification);
        }
    }

    private void applyBigText(NotificationCompat.Builder builder, String body) {
        NotificationCompat.BigTextStyle blockStyle = new NotificationCompat.BigTextStyle();
        blockStyle.bigText(body);

        builder.setStyle(blockStyle);
    }
}
