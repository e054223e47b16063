/*
 * Turns incoming FCM data messages into local notifications. onMessageReceived hands the data map
 * to handlePushData, which parses the "type" field as an integer and sends 0 to the chat-message
 * path and 1 to the contact path; other values and non-numeric types are logged and dropped. Both
 * paths look the sender up in the local contact database by the "contact" key, add a row when none
 * exists, and build a SplashActivity intent carrying an OtherUser made from that row. The intent
 * then goes to NotificationHelper, which posts the notification.
 */
package com.mitenix.neearly.firebase;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.mitenix.neearly.activities.SplashActivity;
import com.mitenix.neearly.model.OtherUser;
import com.mitenix.neearly.model2.ContactEntry;
import com.mitenix.neearly.db.ContactDataSource;
import com.mitenix.neearly.utils.NotificationHelper;

import java.util.Map;

public class MyFireBaseMessageService extends FirebaseMessagingService {

    /**
     * Log.println takes the priority first, so callers pass Log constants such as Log.INFO, and
     * each line gets the "pushNotification: " prefix.
     */
    private void logPush(int loglevel, String message) {
        Log.println(loglevel, "Neearly", "pushNotification: " + message);
    }

    /**
     * The empty check runs before parsing, so Integer.parseInt never sees null or "". For example,
     * "1" goes to showContactNotification, "7" is logged as an unknown type, and "abc" lands in
     * the NumberFormatException branch.
     */
    private void handlePushData(Context context, Map<String, String> data) {
        String type = data.get("type");
        if (TextUtils.isEmpty(type)) {
            logPush(Log.INFO, "bad notification format");
            return;
        }

        int eventType;
        try {
            eventType = Integer.parseInt(type);

            switch (eventType) {
                case 0:
                    showMessageNotification(context, data);
                    break;

                case 1:
                    showContactNotification(context, data);
                    break;

                default:
                    logPush(Log.INFO, "Unknown push type=" + eventType);
                    return;
            }
        } catch (NumberFormatException e) {
            logPush(Log.INFO, "pushNotification: bad type format=" + type);
        }
    }

    /**
     * Needs both "contact" and "body". "name" may be missing and is used only when a new contact
     * row has to be created.
     */
    private void showMessageNotification(Context context, Map<String, String> data) {
        String contact = data.get("contact");
        String name = data.get("name");
        String msg = data.get("body");

        if (TextUtils.isEmpty(contact) || TextUtils.isEmpty(msg)) {
            logPush(Log.INFO, "bad message notification format");
            return;
        }

        ContactDataSource contactsDS = ContactDataSource.getInstance(this);
        contactsDS.open();
        // An unknown sender gets a new row with the pushed name, an empty string, a space
        // character and a zero byte, so the intent below is built from either the found or the
        // newly added entry.
        ContactEntry entry = contactsDS.findContact(contact);
        if(entry == null)
            entry = contactsDS.addContact(contact, name, "", ' ', (byte) 0);
        // The database is closed before the intent is built; the fields read afterwards come from
        // the entry object already returned.
        contactsDS.close();

        Intent notificationIntent = new Intent(context, SplashActivity.class);
        // With FLAG_ACTIVITY_CLEAR_TOP, if SplashActivity is already in the task, the activities
        // above it are finished instead of stacking another copy.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        notificationIntent.putExtra("user", new OtherUser(
                entry.getContactName(), entry.getUsername(),
                entry.getGender(), entry.getAge(), null, null, entry.getAvatar()));

        // A distinct action, the current time in milliseconds, keeps two such intents from
        // comparing equal under Intent.filterEquals, so intents built for different pushes are not
        // treated as the same.
        notificationIntent.setAction(Long.toString(System.currentTimeMillis()));

        NotificationHelper notificationHelper = NotificationHelper.getInstance(context);
        notificationHelper.sendMessageNotification(notificationIntent, msg);
    }

    /**
     * Mirrors the message path, but only "contact" is required. The pushed name, which may be null
     * or empty, becomes the notification text instead of a message body.
     */
    private void showContactNotification(Context context, Map<String, String> data) {
        String contact = data.get("contact");
        String name = data.get("name");

        if (TextUtils.isEmpty(contact)) {
            logPush(Log.INFO, "bad message notification format");
            return;
        }

        ContactDataSource contactsDS = ContactDataSource.getInstance(this);
        contactsDS.open();
        ContactEntry entry = contactsDS.findContact(contact);
        if (entry == null) {
            entry = contactsDS.addContact(contact, name, "", ' ', (byte) 0);
        }
        contactsDS.close();

        Intent notificationIntent = new Intent(context, SplashActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        notificationIntent.putExtra("user", new OtherUser(
                entry.getContactName(), entry.getUsername(),
                entry.getGender(), entry.getAge(), null, null, entry.getAvatar()));

        notificationIntent.setAction(Long.toString(System.currentTimeMillis()));

        NotificationHelper notificationHelper = NotificationHelper.getInstance(context);
        notificationHelper.sendFriendNotification(notificationIntent, name);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        Log.d("Neearly", "FCM Remote message: from=" + remoteMessage.getFrom() + " data=" +
                remoteMessage.getData());
        handlePushData(getApplicationContext(), remoteMessage.getData());
    }
}
