/*
 * Tests of ContactDataSource, the app-wide local store. They cover contacts created on demand by
 * addMessage, unread counts, contact updates and status changes, the conversation list hiding
 * contacts whose status is not shown, and open and close being counted. openStore opens the shared
 * instance before each test. The last two tests show that the store closes only when every open
 * has been matched by a close, even across threads.
 */
package com.mitenix.neearly.db;

import com.mitenix.neearly.Harness;
import com.mitenix.neearly.model2.ChatMessage;
import com.mitenix.neearly.model2.ContactEntry;
import com.mitenix.neearly.model2.ConversationListEntry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import static com.mitenix.neearly.db.ContactStatus.AUTH_2NDREQ_SENT;
import static com.mitenix.neearly.db.ContactStatus.AUTH_FIRST_REJECTED;
import static com.mitenix.neearly.db.ContactStatus.AUTH_REQ_RECEIVED;
import static com.mitenix.neearly.db.ContactStatus.AUTH_REQ_SENT;
import static com.mitenix.neearly.db.ContactStatus.FRIEND;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/** Local store. */
@RunWith(RobolectricTestRunner.class)
public class ContactDataSourceTest extends Harness {

    private ContactDataSource db;

    @Before
    public void openStore() {
        // getInstance returns the shared store, so this open counts together with the closes in
        // the tests.
        db = ContactDataSource.getInstance(app);
        db.open();
    }

    @Test
    public void storesContactsMessagesAndUnreadCounts() {
        // addMessage for an unknown user creates the contact, with the user as its name and
        // INITIAL as its status. true marks an incoming message, as isMine shows below. The two
        // messages are added out of date order.
        db.addMessage("amy@chat.example", true, 200, "later, incoming");
        db.addMessage("amy@chat.example", false, 100, "earlier, outgoing");
        ContactEntry amy = db.findContact("amy@chat.example");
        assertEquals("amy@chat.example", amy.getContactName());
        assertEquals(ContactStatus.INITIAL, amy.getStatus());
        // Only the incoming message counts as unread.
        assertEquals(1, amy.getUnreadMsgs());
        // Messages come back by date (100 before 200), not in the order they were added.
        List<ChatMessage> messages = db.findMessages(amy.getId());
        assertEquals("earlier, outgoing", messages.get(0).getBody());
        assertTrue(messages.get(0).isMine());
        assertEquals("later, incoming", messages.get(1).getBody());
        assertFalse(messages.get(1).isMine());

        db.addContact("bo@chat.example", "Bo", "", 'M', (byte) 30);
        db.addMessage("bo@chat.example", true, 300, "hey");
        // Amy's 1 plus Bo's 1 gives 2; setting Amy's count to 0 leaves 1.
        assertEquals(2, db.getUnreadTotal());
        assertTrue(db.setUnreadCount(amy.getId(), 0));
        assertEquals(1, db.getUnreadTotal());

        // The empty name and the null gender keep their stored values "Bo" and 'M'; the avatar and
        // the age change.
        assertTrue(db.updateContact("bo@chat.example", "", "u2/1", null, (byte) 31));
        assertTrue(db.setStatus("bo@chat.example", FRIEND));
        ContactEntry bo = db.findContact("bo@chat.example");
        assertEquals("Bo", bo.getContactName());
        assertEquals("u2/1", bo.getAvatar());
        assertEquals('M', bo.getGender());
        assertEquals(31, bo.getAge());
        assertEquals(FRIEND, bo.getStatus());
        // For an unknown user, setStatus returns false and creates no contact.
        assertFalse(db.setStatus("nobody@chat.example", FRIEND));
        assertNull(db.findContact("nobody@chat.example"));
    }

    @Test
    public void conversationListHidesUnacceptedContacts() {
        // One contact per status, each with messages dated 1 and 2.
        for (ContactStatus status : ContactStatus.values()) {
            String user = status.name().toLowerCase() + "@chat.example";
            db.addMessage(user, true, 1, "first " + status);
            db.addMessage(user, false, 2, "last " + status);
            db.setStatus(user, status);
        }
        Set<ContactStatus> shown = EnumSet.noneOf(ContactStatus.class);
        for (ConversationListEntry entry : db.getContacts()) {
            shown.add(entry.getStatus());
            assertEquals("last " + entry.getStatus(), entry.getLastMessageBody());
            assertEquals(2, entry.getLastMessageDate());
        }
        // Every other status, such as INITIAL and AUTH_REJECTED, is left out of the list.
        assertEquals(EnumSet.of(AUTH_REQ_SENT, AUTH_REQ_RECEIVED, AUTH_FIRST_REJECTED, AUTH_2NDREQ_SENT, FRIEND), shown);
    }

    @Test
    public void storeClosesOnlyAtTheLastClose() {
        // openStore opened the store once and this opens it again, so the first close leaves it
        // open. After the second close a query throws NullPointerException; reopening then works.
        db.addContact("amy@chat.example", "Amy", "", 'F', (byte) 20);
        db.open();
        db.close();
        assertTrue(db.contactExists("amy@chat.example"));
        db.close();
        assertThrows(NullPointerException.class, () -> db.contactExists("amy@chat.example"));
        db.open();
        assertTrue(db.contactExists("amy@chat.example"));
    }

    /** Screens and services open and close the shared store at once: each query finds it open. */
    @Test
    public void openAndCloseFromSeveralThreadsKeepTheStoreOpenForEachQuery() throws Exception {
        // Drops openStore's open, so only the worker threads keep the store open.
        db.close();
        ExecutorService threads = Executors.newFixedThreadPool(4);
        List<Future<?>> runs = new ArrayList<>();
        for (int t = 0; t < 4; t++) {
            // 4 threads run 200 open, query and close cycles each. A query that found the store
            // closed by another thread would throw, and run.get() rethrows that as an
            // ExecutionException.
            runs.add(threads.submit(() -> {
                for (int i = 0; i < 200; i++) {
                    db.open();
                    db.contactExists("amy@chat.example");
                    db.close();
                }
                return null;
            }));
        }
        for (Future<?> run : runs) {
            run.get();
        }
        threads.shutdown();
    }
}
