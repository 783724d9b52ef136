package com.belveno.lms.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

import com.belveno.lms.MainActivity;
import com.belveno.lms.R;

public class NotificationUtil {

    /**
     * Presents this notification in the status bar.
     *
     * @param title Title to put in the notification.
     * @param message Text to put in the notification.
     * @param redirectHref Optional href passed along to the launched activity.
     */
    public static void showNotification(Context context, String title, String message, String redirectHref) {

        // Our activity to launch when notification it clicked on
        Intent resultIntent = new Intent(context, MainActivity.class);
        // With SINGLE_TOP, a running MainActivity on top receives the intent via onNewIntent
        // instead of being recreated. CLEAR_TOP removes activities above it.
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Pass along our extra
        if (redirectHref != null) {
            // Extra is set only when an href is given; receivers must handle its absence.
            resultIntent.putExtra("com.belveno.lms.BelveNo.redirectHref", redirectHref);
        }

        // Pending intent to store the way this is to respond when notification is clicked
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context,
                0,
                resultIntent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT
        );

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        Notification notification = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_status_notify)
                .setAutoCancel(true)
                .setContentTitle(title)
                .setSound(soundUri)
                .setContentText(message)
                .setContentIntent(pendingIntent)
                .build();

        NotificationManager notificationManager = getNotificationManager(context);
        notificationManager.notify(0, notification);
    }

    /**
     * Clears all notifications from the status bar.
     */
    public static void clearNotifications(Context context) {

        // Clear all notifications
        NotificationManager notificationManager = getNotificationManager(context);
        // Removes every notification this app has posted, not only id 0.
        notificationManager.cancelAll();
    }

    /**
     * Gets a reference to the status bar notifications.
     *
     * @return NotificationManager to user's status bar notifications.
     */
    private static NotificationManager getNotificationManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
