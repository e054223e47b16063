/*
 * Tests ProfileActivity, which takes the shown user as an OtherUser in the "user" extra. It fills
 * its pager from that user's server gallery, picks the visible buttons from the stored contact
 * status, opens the conversation from Message, and sends accept or reject through the chat
 * service. open builds and sets up the activity from the intent. Statuses are written to
 * ContactDataSource and the database closed before the activity is opened or resumed. Pictures are
 * uploaded as the profile's owner, then a second account signs in to view it.
 */
package com.mitenix.neearly.activities;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.mitenix.neearly.Harness;
import com.mitenix.neearly.R;
import com.mitenix.neearly.chat.ChatPeer;
import com.mitenix.neearly.chat.XmppHandler;
import com.mitenix.neearly.db.ContactDataSource;
import com.mitenix.neearly.db.ContactStatus;
import com.mitenix.neearly.model.OtherUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Another user's profile. */
@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest extends Harness {

    /**
     * A null user is allowed and leaves the extra null, which one test uses.
     */
    private ActivityController<ProfileActivity> open(OtherUser user) {
        Intent intent = new Intent(app, ProfileActivity.class).putExtra("user", user);
        return Robolectric.buildActivity(ProfileActivity.class, intent).setup();
    }

    /**
     * Waits until the adapter has at least one page, so it never returns 0. An empty gallery ends
     * in the wait's timeout instead.
     */
    private static int pictures(ProfileActivity profile) {
        ViewPager pager = profile.findViewById(R.id.pager);
        idleUntil("pictures", () -> pager.getAdapter().getCount() > 0);
        return pager.getAdapter().getCount();
    }

    private static int visibility(ProfileActivity profile, int id) {
        return profile.findViewById(id).getVisibility();
    }

    /** The user's gallery fills the pager; Message opens the conversation with the user. */
    @Test
    public void galleryPicturesAndMessageOpensConversation() throws Exception {
        String email = newEmail("pat");
        signIn(register("Pat", email, "secret", 'F', 27));
        // Pat uploads two pictures while signed in. The viewer signs in afterwards, so the profile
        // is seen by another user.
        upload(1);
        upload(2);
        signIn(register("Viewer", newEmail("viewer"), "secret", 'M', 30));
        ProfileActivity profile = open(new OtherUser("Pat", email, 'F', (byte) 27, 1.0, 2.0, null)).get();
        // Both uploaded pictures fill the pager, and with no stored contact the Message button
        // shows.
        assertEquals(2, pictures(profile));
        assertEquals(View.VISIBLE, visibility(profile, R.id.sendButton));

        profile.findViewById(R.id.sendButton).performClick();
        Intent next = shadowOf(profile).getNextStartedActivity();
        assertEquals(ConversationActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(email, ((OtherUser) next.getSerializableExtra("user")).email);
    }

    /** A gallery error leaves the main picture; the stored contact status picks the buttons on each resume. */
    @Test
    public void galleryErrorShowsMainPicAndStatusPicksLayout() {
        signIn(register("Viewer", newEmail("viewer"), "secret", 'M', 30));
        String email = newEmail("gone");
        ContactDataSource db = ContactDataSource.getInstance(app);
        db.open();
        // This address was never registered on the server, so the gallery request fails.
        db.addContact(email, "Gone", "", 'F', (byte) 20);
        db.setStatus(email, ContactStatus.AUTH_REQ_RECEIVED);
        db.close();
        ActivityController<ProfileActivity> controller = open(new OtherUser("Gone", email, 'F', (byte) 20, 1.0, 2.0, "7/1"));
        ProfileActivity profile = controller.get();
        // After the gallery error the pager holds one page, the main picture.
        assertEquals(1, pictures(profile));
        // AUTH_REQ_RECEIVED shows the request layout with accept and reject, and hides Message.
        assertEquals(View.VISIBLE, visibility(profile, R.id.chatRequestLayout));
        assertEquals(View.INVISIBLE, visibility(profile, R.id.sendButton));

        db.open();
        db.setStatus(email, ContactStatus.AUTH_REJECTED);
        db.close();
        // The status is read again on resume. AUTH_REJECTED then shows the blocked layout and
        // hides the other two.
        controller.pause().resume();
        assertEquals(View.VISIBLE, visibility(profile, R.id.blockedRequestLayout));
        assertEquals(View.INVISIBLE, visibility(profile, R.id.chatRequestLayout));
        assertEquals(View.INVISIBLE, visibility(profile, R.id.sendButton));
    }

    /** Without the user extra the profile opens with the Message button, which does nothing. */
    @Test
    public void missingUserOpensWithMessageButtonThatDoesNothing() {
        ProfileActivity profile = open(null).get();
        assertEquals(View.VISIBLE, visibility(profile, R.id.sendButton));
        profile.findViewById(R.id.sendButton).performClick();
        assertNull(shadowOf(profile).getNextStartedActivity());
    }

    /** Accept and reject of a chat request go through the chat service and are stored. */
    @Test
    public void requestAcceptAndRejectUseTheChatService() {
        signIn(register("Viewer", newEmail("viewer"), "secret", 'M', 30));
        // The chat service must run for accept and reject to go through. It is destroyed at the
        // end of the test.
        ServiceController<XmppHandler> chat = ChatPeer.startService();
        ContactDataSource db = ContactDataSource.getInstance(app);
        String[] emails = {newEmail("asker"), newEmail("other")};
        db.open();
        // Two contacts with pending requests: the first is accepted and the second rejected.
        for (String email : emails) {
            db.addContact(email, "Asker", "", 'F', (byte) 20);
            db.setStatus(email, ContactStatus.AUTH_REQ_RECEIVED);
        }
        db.close();

        ProfileActivity accepting = open(new OtherUser("Asker", emails[0], 'F', (byte) 20, 1.0, 2.0, null)).get();
        accepting.findViewById(R.id.acceptChatButton).performClick();
        // Accepting opens the conversation at once.
        assertEquals(ConversationActivity.class.getName(), shadowOf(accepting).getNextStartedActivity().getComponent().getClassName());

        ProfileActivity rejecting = open(new OtherUser("Asker", emails[1], 'F', (byte) 20, 1.0, 2.0, null)).get();
        rejecting.findViewById(R.id.rejectChatButton).performClick();
        // After rejecting, the request buttons give way to the Message button.
        assertEquals(View.VISIBLE, visibility(rejecting, R.id.sendButton));

        db.open();
        // Both answers are stored: FRIEND for the accepted contact and AUTH_FIRST_REJECT for the
        // rejected one.
        assertEquals(ContactStatus.FRIEND, db.findContact(emails[0]).getStatus());
        assertEquals(ContactStatus.AUTH_FIRST_REJECT, db.findContact(emails[1]).getStatus());
        db.close();
        chat.destroy();
    }
}
