/*
 * Posts and cancels the app's status-bar notifications. show does nothing when the user has
 * disabled notifications. On Android 8.0 and later it registers the high-importance channel
 * through createChannel, then builds a notification whose tap reopens MainActivity. The channel id
 * string must be the same in the builder and in createChannel.
 */
package app.taxi.ui;

import app.base.App;
import app.core.AppPreferences;
import app.core.DrawableIds;
import app.core.Strings;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.braladex.taxiclient.activities.MainActivity;

public class Notifications {
    public static void cancelAll() {
        NotificationManager nm = (NotificationManager) App.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancelAll();
    }

    public static void cancel(int id) {
        NotificationManager nm = (NotificationManager) App.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(id);
    }

    public static void show(int id, final Context context, String message) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT>=24 && !nm.areNotificationsEnabled()) return;  // else "NotificationManagerService: Suppressing notification from package by user request"

        if (Build.VERSION.SDK_INT>=26) {
            // This runs on every show; registering an existing channel id again does not reset the
            // user's settings for that channel.
            createChannel(context);
        }

        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
        // PendingIntent, updated to this intent. FLAG_IMMUTABLE is required from Android 12.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Bitmap icon = BitmapFactory.decodeResource(context.getResources(), DrawableIds.largeIcon);


        NotificationCompat.Builder b = new NotificationCompat.Builder(context, "com.braladex.taxiclient")
                .setContentTitle(context.getString(Strings.appName))
                .setContentText(message)
                .setSmallIcon(DrawableIds.notificationIcon)
                .setColor(0xFFEF6C00)
                .setLargeIcon(icon)
                .setContentIntent(contentIntent)
                .setAutoCancel(true);

        // The pattern alternates waiting and vibrating: wait 1 s, vibrate 1 s, wait 1 s, vibrate 1
        // s, wait 1 s.
        if (AppPreferences.isVibrateEnabled()) b.setVibrate(new long[]{1000, 1000, 1000, 1000, 1000});
        // Posting with an id that is already shown replaces that notification.
        nm.notify(id, b.build());
    }

    // только для API 26+
    @TargetApi(26)
    private static void createChannel(Context context) {

        CharSequence name = context.getString(Strings.appName);
        EmptyHook.doNothing();
        int importance = NotificationManager.IMPORTANCE_HIGH;
        NotificationChannel channel = ChannelFactory.create("com.braladex.taxiclient", name, importance);
        channel.setShowBadge(false);  // on launch icon

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // If the service lookup returns null, the channel is simply not created.
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(channel);
        }

    }


}
