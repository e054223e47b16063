/*
 * Robolectric tests of ConversationActivity. Each test seeds the contact store, and one also uses
 * real accounts and the chat service. The shared helper open writes a contact status and then
 * builds the screen with an OtherUser extra. The tests check the message list order, how sending
 * changes the contact's status, messages arriving from other threads and, for each chat-request
 * status, the prompt text and which inputs are enabled. The fields service and db are set inside
 * each test; the @After method destroys the service when a test started one.
 */
package com.mitenix.neearly.activities;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.mitenix.neearly.Harness;
import com.mitenix.neearly.R;
import com.mitenix.neearly.chat.ChatPeer;
import com.mitenix.neearly.chat.XmppHandler;
import com.mitenix.neearly.db.ContactDataSource;
import com.mitenix.neearly.db.ContactStatus;
import com.mitenix.neearly.events.ChatEvent;
import com.mitenix.neearly.events.ContactChangedEvent;
import com.mitenix.neearly.model.OtherUser;
import com.mitenix.neearly.model2.ContactEntry;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** A conversation. */
@RunWith(RobolectricTestRunner.class)
public class ConversationActivityTest extends Harness {

    private ServiceController<XmppHandler> service;
    private ContactDataSource db;

    /**
     * Only the first test starts the chat service; in the others service stays null and nothing is
     * destroyed.
     */
    @After
    public void stopService() {
        if (service != null) {
            service.destroy();
        }
    }

    /**
     * The status is stored before the activity is built, and setup() takes it through create,
     * start and resume before returning.
     */
    private ConversationActivity open(String email, ContactStatus status) {
        db.setStatus(email, status);
        Intent intent = new Intent(app, ConversationActivity.class)
                .putExtra("user", new OtherUser("Peer", email, 'F', (byte) 28, null, null, null));
        return Robolectric.buildActivity(ConversationActivity.class, intent).setup().get();
    }

    /**
     * Asks the adapter for the row view directly, so the check does not depend on which rows the
     * ListView has laid out.
     */
    private static String bubble(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        return text(row, R.id.message_text);
    }

    private static String text(ConversationActivity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    @Test
    public void showsHistorySendsAndReceives() throws Exception {
        String me = newEmail("me");
        String peerEmail = newEmail("peer");
        String myToken = register("Me", me, "secret", 'M', 30);
        // A second real account; its bodies list and send method are used below to see delivery
        // and to reply.
        ChatPeer peer = new ChatPeer(app, peerEmail, register("Peer", peerEmail, "secret", 'F', 28));
        signIn(myToken);
        // Kept in the field so stopService destroys it even if an assertion fails.
        service = ChatPeer.startService();
        db = ContactDataSource.getInstance(app);
        db.open();
        ContactEntry contact = db.addContact(peerEmail, "Peer", null, 'F', (byte) 28);
        // History is stored out of time order: the item at 2000 is added before the one at 1000.
        // The assertions below expect the list sorted by time, with "first" at 0.
        db.addMessage(peerEmail, true, 2000, "second");
        db.addMessage(peerEmail, false, 1000, "first");

        ConversationActivity a = open(peerEmail, ContactStatus.INITIAL);
        ListView list = a.findViewById(R.id.messageListView);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("first", bubble(list, 0));
        assertEquals("second", bubble(list, 1));
        // Opening the conversation leaves the contact with no unread messages.
        assertEquals(0, db.findContact(peerEmail).getUnreadMsgs());

        ((EditText) a.findViewById(R.id.messageText)).setText("hello peer");
        a.findViewById(R.id.sendButton).performClick();
        // Sending from INITIAL turns the contact into AUTH_REQ_SENT and shows the location message
        // layout.
        assertEquals(ContactStatus.AUTH_REQ_SENT, db.findContact(peerEmail).getStatus());
        assertEquals(View.VISIBLE, a.findViewById(R.id.locationMessageLayout).getVisibility());
        assertEquals("hello peer", bubble(list, 2));
        // Delivery goes through the real server, so the test waits with the main looper running.
        idleUntil("peer gets the message", () -> peer.bodies.contains("hello peer"));
        // The sent text is stored as the contact's third message, after the two seeded ones.
        assertEquals("hello peer", db.findMessages(contact.getId()).get(2).getBody());

        peer.send(me, "hi back");
        // The reply comes in through the chat service on another thread, so the test waits until
        // the list holds four rows.
        idleUntil("reply bubble", () -> list.getAdapter().getCount() == 4);
        assertEquals("hi back", bubble(list, 3));
        db.close();
        peer.connection.disconnect();
    }

    /** A message that the chat service gets on its own thread joins the list on the UI thread. */
    @Test
    public void messageFromTheChatThreadKeepsTheListConsistent() throws Exception {
        String peerEmail = newEmail("peer");
        db = ContactDataSource.getInstance(app);
        db.open();
        db.addContact(peerEmail, "Peer", null, ' ', (byte) 28);
        db.setStatus(peerEmail, ContactStatus.FRIEND);
        db.addMessage(peerEmail, true, 500, "earlier");
        // a contact of no known gender and no picture keeps the layout's avatars
        Intent intent = new Intent(app, ConversationActivity.class)
                .putExtra("user", new OtherUser("Peer", peerEmail, ' ', (byte) 28, null, null, null));
        ConversationActivity a = Robolectric.buildActivity(ConversationActivity.class, intent).setup().get();
        ListView list = a.findViewById(R.id.messageListView);
        // The event is posted from a thread other than the main one, and join makes sure the post
        // is done before the layout pass.
        Thread chat = new Thread(() -> EventBus.getDefault().post(new ChatEvent(peerEmail, 1000, "from the chat thread")));
        chat.start();
        chat.join();
        // Changing the bounds by one pixel makes the layout pass actually run, so the ListView
        // checks its adapter against its rows after the off-thread post.
        list.layout(0, 0, list.getWidth() + 1, list.getHeight() + 1); // a layout pass, as a scroll or resize makes
        idleUntil("bubble", () -> list.getAdapter().getCount() == 2);
        assertEquals("from the chat thread", bubble(list, 1));
        db.close();
    }

    @Test
    public void authStateDecidesMessageAndInput() {
        // without a user there is no conversation, and the screen closes
        assertTrue(Robolectric.buildActivity(ConversationActivity.class).create().get().isFinishing());

        String peerEmail = newEmail("peer");
        db = ContactDataSource.getInstance(app);
        db.open();
        db.addContact(peerEmail, "Peer", null, 'F', (byte) 28);

        // The same stored contact is reused while open rewrites its status for each case.
        ConversationActivity a = open(peerEmail, ContactStatus.AUTH_REQ_SENT);
        // While a request is pending, the prompt names the peer, the button says Back, the input
        // is disabled and the button closes the screen.
        assertEquals("Your chat request was sent. Wait until Peer accepts it.", text(a, R.id.msgTextView));
        assertEquals("Back", text(a, R.id.msgButton));
        assertFalse(a.findViewById(R.id.messageText).isEnabled());
        a.findViewById(R.id.msgButton).performClick();
        assertTrue(a.isFinishing());

        a = open(peerEmail, ContactStatus.AUTH_FIRST_REJECTED);
        assertEquals("Peer rejected your chat request. You can try once more: send Peer a new message.",
                text(a, R.id.msgTextView));
        assertEquals("OK", text(a, R.id.msgButton));
        assertFalse(a.findViewById(R.id.sendButton).isEnabled());
        // Confirming the first rejection enables input again, allowing one more request.
        a.findViewById(R.id.msgButton).performClick();
        assertTrue(a.findViewById(R.id.messageText).isEnabled());
        assertTrue(a.findViewById(R.id.sendButton).isEnabled());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.locationMessageLayout).getVisibility());

        a = open(peerEmail, ContactStatus.FRIEND);
        assertEquals(View.INVISIBLE, a.findViewById(R.id.locationMessageLayout).getVisibility());
        // With empty input a send click adds no bubble.
        a.findViewById(R.id.sendButton).performClick(); // empty input: nothing to send
        assertEquals(0, ((ListView) a.findViewById(R.id.messageListView)).getAdapter().getCount());

        ContactEntry rejected = db.findContact(peerEmail);
        rejected.setStatus(ContactStatus.AUTH_REJECTED);
        // The event is posted on the test thread, and the assertions that follow show the prompt
        // and input change without idling the looper.
        EventBus.getDefault().post(new ContactChangedEvent(rejected));
        assertEquals("Peer does not want to chat with you.", text(a, R.id.msgTextView));
        assertFalse(a.findViewById(R.id.messageText).isEnabled());
        a.findViewById(R.id.msgButton).performClick();
        assertTrue(a.isFinishing());
        db.close();
    }
}
