/*
 * Robolectric tests drive ConversationListActivity with contacts and messages written straight
 * into ContactDataSource, plus a live chat peer whose new message should move its row to the top.
 * The first test registers this object on the default EventBus, so onContactChanged collects each
 * ContactChangedEvent posted while a request is accepted. Only the first test starts the chat
 * service, and stopService destroys it after each test. Each test opens db itself and closes it at
 * its end.
 */
package com.mitenix.neearly.activities;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.mitenix.neearly.Harness;
import com.mitenix.neearly.R;
import com.mitenix.neearly.chat.ChatPeer;
import com.mitenix.neearly.chat.XmppHandler;
import com.mitenix.neearly.db.ContactDataSource;
import com.mitenix.neearly.db.ContactStatus;
import com.mitenix.neearly.model.OtherUser;

import com.mitenix.neearly.events.ContactChangedEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The conversation list. */
@RunWith(RobolectricTestRunner.class)
public class ConversationListActivityTest extends Harness {

    /**
     * Set only by the test that starts the chat service. JUnit builds a fresh instance per test,
     * so it stays null in the other test, and stopService checks for that.
     */
    private ServiceController<XmppHandler> service;
    private ContactDataSource db;
    /**
     * Read after the accept click, where its last entry must be the accepted contact.
     */
    private final List<ContactChangedEvent> changes = new ArrayList<>();

    /**
     * Delivery starts only once the test calls EventBus.getDefault().register(this). With the
     * default thread mode, the event arrives on the posting thread, so it is already recorded when
     * performClick returns.
     */
    @Subscribe
    public void onContactChanged(ContactChangedEvent event) {
        changes.add(event);
    }

    @After
    public void stopService() {
        if (service != null) {
            service.destroy();
        }
    }

    /**
     * The status set after insertion decides whether the contact is listed at all. The null, 'F'
     * and 25 are the same for every contact here.
     */
    private void contact(String email, String name, ContactStatus status) {
        db.addContact(email, name, null, 'F', (byte) 25);
        db.setStatus(email, status);
    }

    /**
     * Asks the adapter for a new view with no convert view, so rows can be checked without layout
     * or scrolling. Each call rebuilds the row from the adapter's current data.
     */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void listsConversationsAndFollowsChat() throws Exception {
        String me = newEmail("me");
        String annEmail = newEmail("ann");
        String myToken = register("Me", me, "secret", 'M', 30);
        ChatPeer ann = new ChatPeer(app, annEmail, register("Ann", annEmail, "secret", 'F', 25));
        signIn(myToken);
        service = ChatPeer.startService();
        db = ContactDataSource.getInstance(app);
        db.open();
        contact(annEmail, "ann", ContactStatus.FRIEND);
        db.addMessage(annEmail, false, 1000, "old news");
        // Waits until the stored name changes from "ann" to the registered "Ann", which shows the
        // running service has updated the contact before the other rows are added.
        idleUntil("ann's profile", () -> "Ann".equals(db.findContact(annEmail).getContactName()));
        contact("bob@mail.example", "Bob", ContactStatus.FRIEND);
        db.addMessage("bob@mail.example", true, 2000, "newer");
        contact("req@mail.example", "Req", ContactStatus.AUTH_REQ_RECEIVED);
        contact("rex@mail.example", "Rex", ContactStatus.AUTH_REQ_RECEIVED);
        contact("gone@mail.example", "Gone", ContactStatus.INITIAL);
        // Gone has the newest message (3000) but INITIAL status, so it must not be listed.
        db.addMessage("gone@mail.example", true, 3000, "hidden");

        EventBus.getDefault().register(this);
        ConversationListActivity a = Robolectric.buildActivity(ConversationListActivity.class).setup().get();
        ListView list = a.findViewById(R.id.contactListView);
        // Four rows: Bob and Ann (friends with messages) and the two requests Req and Rex. Gone is
        // left out.
        assertEquals(4, list.getAdapter().getCount());
        // Bob comes first because his last message (2000) is newer than Ann's (1000).
        View bob = row(list, 0);
        assertEquals("Bob", text(bob, R.id.item_text_contactName));
        assertEquals("newer", text(bob, R.id.item_text_lastMessage));
        assertEquals(new SimpleDateFormat("dd/MM HH:mm").format(2000L), text(bob, R.id.item_text_lastMessageDate));
        // Bob's message was added with true and shows badge "1". Ann's was added with false, so
        // her row's badge stays hidden.
        assertEquals("1", text(bob, R.id.unreadMessagesBadgeText));
        assertEquals(View.INVISIBLE, row(list, 1).findViewById(R.id.unreadMessagesBadgeText).getVisibility());
        assertEquals("2", text(a.findViewById(R.id.toolbar), R.id.unreadMessagesBadgeText));

        // A real chat message from Ann arrives through the service. Her row only moves once the
        // list refreshes, hence the wait.
        ann.send(me, "fresh");
        idleUntil("ann's row on top", () -> "Ann".equals(text(row(list, 0), R.id.item_text_contactName)));
        assertEquals("fresh", text(row(list, 0), R.id.item_text_lastMessage));
        assertEquals("1", text(row(list, 0), R.id.unreadMessagesBadgeText));

        // After Ann moved up, the order is Ann, Bob, Req, Rex, so position 2 is Req.
        row(list, 2).findViewById(R.id.acceptChatButton).performClick();
        assertEquals(ContactStatus.FRIEND, db.findContact("req@mail.example").getStatus());
        // Accepting posts a ContactChangedEvent carrying the Req contact, which onContactChanged
        // has captured.
        assertEquals("Req", changes.get(changes.size() - 1).getContactEntry().getContactName());
        // Runs the posted list refresh, after which Req is an ordinary friend row with no accept
        // button.
        shadowOf(a.getMainLooper()).idle();
        assertNull(row(list, 2).findViewById(R.id.acceptChatButton));
        // Rex is still at position 3. Rejecting stores AUTH_FIRST_REJECT and removes the row, so
        // the count drops from 4 to 3.
        row(list, 3).findViewById(R.id.rejectChatButton).performClick();
        assertEquals(ContactStatus.AUTH_FIRST_REJECT, db.findContact("rex@mail.example").getStatus());
        shadowOf(a.getMainLooper()).idle();
        assertEquals(3, list.getAdapter().getCount());

        // Position 0 is Ann, so the started ConversationActivity must carry her OtherUser under
        // the "user" extra.
        list.performItemClick(null, 0, 0);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(ConversationActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(annEmail, ((OtherUser) next.getSerializableExtra("user")).email);
        // Closes the database and the peer's XMPP connection. The service itself is destroyed in
        // stopService.
        db.close();
        ann.connection.disconnect();
    }

    @Test
    public void emptyListShowsNoMessagesAndEqualDatesSortByName() {
        db = ContactDataSource.getInstance(app);
        db.open();
        ActivityController<ConversationListActivity> controller =
                Robolectric.buildActivity(ConversationListActivity.class).setup();
        ConversationListActivity a = controller.get();
        ListView list = a.findViewById(R.id.contactListView);
        assertEquals(View.VISIBLE, a.findViewById(R.id.noMessagesText).getVisibility());
        assertEquals(View.INVISIBLE, list.getVisibility());

        contact("zed@mail.example", "Zed", ContactStatus.FRIEND);
        contact("amy@mail.example", "Amy", ContactStatus.AUTH_REQ_SENT);
        contact("no@mail.example", "Noa", ContactStatus.AUTH_REJECTED);
        contact("first@mail.example", "Fio", ContactStatus.AUTH_FIRST_REJECT);
        // The pause and resume make the activity reload from the database, and idling runs the
        // resulting refresh.
        controller.pause().resume();
        shadowOf(a.getMainLooper()).idle();
        assertEquals(2, list.getAdapter().getCount());
        // None of these contacts has a message, so dates tie and names decide: Amy before Zed.
        assertEquals("Amy", text(row(list, 0), R.id.item_text_contactName));
        assertEquals("Zed", text(row(list, 1), R.id.item_text_contactName));
        assertEquals(View.INVISIBLE, a.findViewById(R.id.noMessagesText).getVisibility());
        assertEquals(View.VISIBLE, list.getVisibility());
        db.close();
    }
}
