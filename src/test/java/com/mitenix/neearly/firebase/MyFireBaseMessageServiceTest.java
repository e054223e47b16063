/*
 * Tests the push handler by packing string key/value pairs into a Bundle and passing it to
 * MyFireBaseMessageService.onMessageReceived. Each test then checks the result through the shadow
 * NotificationManager and the contact database. A type "0" push is expected to post its body under
 * notification id 0 and store the sender's name. A type "1" push is expected to post the name
 * under id 1. Malformed pushes are expected to post nothing, store nothing and log one
 * "pushNotification:" line each.
 */
package com.mitenix.neearly.firebase;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.mitenix.neearly.Harness;
import com.mitenix.neearly.db.ContactDataSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Push messages. */
@RunWith(RobolectricTestRunner.class)
public class MyFireBaseMessageServiceTest extends Harness {

    /**
     * Arguments alternate key and value, so push("type", "0", "body", "Hi") sets type=0 and
     * body=Hi. An odd count makes pairs[i + 1] run past the end. Each call builds and creates a
     * fresh service, so no service state carries from one push to the next.
     */
    private void push(String... pairs) {
        Bundle data = new Bundle();
        for (int i = 0; i < pairs.length; i += 2) {
            data.putString(pairs[i], pairs[i + 1]);
        }
        Robolectric.buildService(MyFireBaseMessageService.class).create().get().onMessageReceived(new RemoteMessage(data));
    }

    /**
     * The Robolectric shadow lets the tests count posted notifications and fetch them by id.
     */
    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * Message pushes are looked up under id 0 and contact pushes under id 1, so call this only for
     * an id the test expects to exist.
     */
    private String text(int id) {
        return shadowOf(notifications().getNotification(id)).getContentText().toString();
    }

    /**
     * A message push must both notify with its body and save the sender, checked by reading the
     * contact back by address.
     */
    @Test
    public void messagePushNotifiesAndStoresSender() {
        push("type", "0", "contact", "amy@chat.example", "name", "Amy", "body", "Hello");
        assertEquals("Hello", text(0));
        assertEquals(1, notifications().size());
        ContactDataSource db = ContactDataSource.getInstance(app);
        db.open();
        assertEquals("Amy", db.findContact("amy@chat.example").getContactName());
        db.close();
    }

    /**
     * A contact push shows the name under id 1, and checking id 0 shows it did not also post as a
     * message.
     */
    @Test
    public void contactPushNotifies() {
        push("type", "1", "contact", "bo@chat.example", "name", "Bo");
        assertEquals("Bo", text(1));
        assertNull(notifications().getNotification(0));
    }

    /**
     * Covers six bad pushes: no type, a non-numeric type, an unknown type 7, a type 0 push without
     * a body, a type 0 push without a contact, and a type 1 push without a contact.
     */
    @Test
    public void badPushesAreOnlyLogged() {
        push("contact", "c@chat.example", "body", "no type");
        push("type", "x", "contact", "c@chat.example", "body", "bad type");
        push("type", "7", "contact", "c@chat.example", "body", "unknown type");
        push("type", "0", "contact", "c@chat.example", "name", "C");
        push("type", "0", "body", "no contact");
        push("type", "1", "name", "N");
        assertEquals(0, notifications().size());
        // Six pushes and a count of six tie exactly one "pushNotification:" log line, under tag
        // Neearly, to each rejected push.
        assertEquals(6, ShadowLog.getLogsForTag("Neearly").stream().filter(l -> l.msg.startsWith("pushNotification:")).count());
        ContactDataSource db = ContactDataSource.getInstance(app);
        db.open();
        // The type 0 push at the fourth call carried a contact and a name but no body, yet its
        // contact must still not be stored.
        assertFalse(db.contactExists("c@chat.example"));
        db.close();
    }
}
