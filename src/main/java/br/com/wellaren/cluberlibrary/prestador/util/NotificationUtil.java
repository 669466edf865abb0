package br.com.wellaren.cluberlibrary.prestador.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import br.com.wellaren.cluberlibrary.prestador.ClUber;

/**
 * Notifications of the app, all on the channel named by ClUber.Defaults.NOTIFICATION_CHANNEL_*.
 * The id decides replacement: a notification with an id already shown replaces it.
 */
public class NotificationUtil {

    public static void sendNotification(Context context, int id, int smallIcon, String title, String text, Intent intent) {
        sendNotification(context, id, smallIcon, title, text, false, intent);
    }

    /**
     * An ongoing notification can't be swiped away and stays after a tap; otherwise a tap opens
     * the intent, if any, and dismisses it.
     */
    public static void sendNotification(Context context, int id, int smallIcon, String title, String text, boolean ongoing, Intent intent) {
        NotificationCompat.Builder builder = createBuilder(context, id, smallIcon, title, text, intent)
                .setOngoing(ongoing)
                .setAutoCancel(!ongoing);

        NotificationManagerCompat.from(context).notify(id, builder.build());
    }

    /**
     * Notification for Service.startForeground: ongoing, its tap opens the intent.
     */
    public static Notification createNotificationForeground(Context context, int smallIcon, String title, String text, Intent intent) {
        return createBuilder(context, 0, smallIcon, title, text, intent)
                .setOngoing(true)
                .build();
    }

    public static void clearNotification(int id, Context context) {
        NotificationManagerCompat.from(context).cancel(id);
    }

    private static NotificationCompat.Builder createBuilder(Context context, int requestCode, int smallIcon, String title, String text, Intent intent) {
        createChannel(context);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, ClUber.Defaults.NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(smallIcon)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text));

        if (intent != null) {
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                flags |= PendingIntent.FLAG_IMMUTABLE;
            }
            builder.setContentIntent(PendingIntent.getActivity(context, requestCode, intent, flags));
        }

        return builder;
    }

    /**
     * Creating an existing channel again only updates its name and description.
     */
    private static void createChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    ClUber.Defaults.NOTIFICATION_CHANNEL_ID,
                    ClUber.Defaults.NOTIFICATION_CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription(ClUber.Defaults.NOTIFICATION_CHANNEL_DESC);

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
        }
    }
}
