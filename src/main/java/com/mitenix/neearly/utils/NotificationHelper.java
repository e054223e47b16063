/*
 * Posts two kinds of user notifications, new messages and new friends, through the system
 * NotificationManager. The single instance is built on the first getInstance call; on Android O
 * and above that constructor also registers the "messages" and "friends" channels whose IDs the
 * send methods pass to their builders, so those IDs must stay in sync. Each send method wraps the
 * given intent in an activity PendingIntent and posts it under a fixed notification ID.
 */
package com.mitenix.neearly.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.mitenix.neearly.Application;
import com.mitenix.neearly.R;

public class NotificationHelper {
    private NotificationManager notificationManager = null;

    private static NotificationHelper instance = null;

    private NotificationHelper(Context context) {
        Log.d("Neearly", "NotificationsController instance created");
        this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Android Oreo introduced notification channels
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("messages", "Messages", NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(ContextCompat.getColor(context, R.color.colorNeearlyDark));
            notificationChannel.enableVibration(true);
            this.notificationManager.createNotificationChannel(notificationChannel);

            NotificationChannel notificationChannelFriends = new NotificationChannel("friends", "Friends", NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannelFriends.enableLights(true);
            notificationChannelFriends.setLightColor(ContextCompat.getColor(context, R.color.colorNeearlyDark));
            notificationChannelFriends.enableVibration(true);
            this.notificationManager.createNotificationChannel(notificationChannelFriends);
        }
    }

    public static synchronized NotificationHelper getInstance(Context context) {
        // Only the first caller's context is used; contexts passed on later calls are ignored.
        if (instance == null)
            instance = new NotificationHelper(context);

        return instance;
    }

    public void sendMessageNotification(Intent intent, String message) {
        if (this.notificationManager == null) {
            Log.e("Neearly", "sendMessageNotification - NotificationsManager is null");
            return;
        }

        // The application context comes from Application, not from the context given to
        // getInstance.
        Context context = Application.getInstance().getApplicationContext();
        // Both send methods use request code 0 with FLAG_UPDATE_CURRENT, so when their intents
        // compare equal the newest extras replace those of an existing pending intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "messages")
                .setSmallIcon(R.drawable.neearly_push)
                .setContentTitle(context.getString(R.string.push_new_message))
                .setContentText(message)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

        // Fixed ID 0 means a new message notification replaces the previous one instead of
        // stacking.
        this.notificationManager.notify(0, notificationBuilder.build());
    }

    public void sendFriendNotification(Intent intent, String message) {
        if (this.notificationManager == null) {
            Log.e("Neearly", "sendMessageNotification - NotificationsManager is null");
            return;
        }

        Context context = Application.getInstance().getApplicationContext();
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "friends")
                .setSmallIcon(R.drawable.neearly_push)
                .setContentTitle(context.getString(R.string.push_new_friend))
                .setContentText(message)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

        // ID 1 keeps friend notifications apart from message ones, each replacing only its own
        // kind.
        this.notificationManager.notify(1, notificationBuilder.build());
    }
}
