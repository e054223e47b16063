/*
 * Robolectric tests of XmppHandler against a running chat server, with ChatPeer clients acting as
 * other users. The test instance subscribes to EventBus to collect ChatEvent and
 * ContactChangedEvent, and it reads the shared ContactDataSource to see what the service stored.
 * Cases cover offline and live messages with their notification and sound, reconnection without
 * duplicates, a message posted before the connection exists, simultaneous first contacts, and
 * status transitions from presence stanzas and from addBuddy and rejectBuddy. A test registers and
 * signs in a fresh user before starting the service, and stopService destroys the service after
 * every test.
 */
package com.mitenix.neearly.chat;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.MediaPlayer;

import com.mitenix.neearly.Harness;
import com.mitenix.neearly.db.ContactDataSource;
import com.mitenix.neearly.db.ContactStatus;
import com.mitenix.neearly.events.ChatEvent;
import com.mitenix.neearly.events.ContactChangedEvent;
import com.mitenix.neearly.events.NamedLocation;
import com.mitenix.neearly.model2.ChatMessage;
import com.mitenix.neearly.model2.ContactEntry;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.jivesoftware.smack.AbstractConnectionListener;
import org.jivesoftware.smack.ReconnectionManager;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jxmpp.jid.EntityBareJid;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The chat service. */
@RunWith(RobolectricTestRunner.class)
public class XmppHandlerTest extends Harness {

    /**
     * EventBus may deliver on background threads while the test thread reads, hence copy-on-write
     * lists.
     */
    private final List<ChatEvent> chats = new CopyOnWriteArrayList<>();
    private final List<ContactChangedEvent> changes = new CopyOnWriteArrayList<>();
    private ServiceController<XmppHandler> service;
    private ContactDataSource db;

    @Subscribe
    public void onChat(ChatEvent event) {
        chats.add(event);
    }

    @Subscribe
    public void onContact(ContactChangedEvent event) {
        changes.add(event);
    }

    /**
     * service stays null in tests that never started it, so there is nothing to destroy.
     */
    @After
    public void stopService() {
        if (service != null) {
            service.destroy();
        }
    }

    private String signedInUser() {
        String email = newEmail("me");
        signIn(register("Me", email, "secret", 'M', 30));
        return email;
    }

    private void start() {
        // Registering before the service starts means events from its first login are not missed.
        EventBus.getDefault().register(this);
        service = ChatPeer.startService();
        db = ContactDataSource.getInstance(app);
    }

    @Test
    public void logsInSyncsRosterAndStoresOfflineAndLiveMessages() throws Exception {
        // Order matters here: the roster entry and the offline message must exist before the app's
        // user signs in and the service logs in.
        String me = newEmail("me");
        String peerEmail = newEmail("peer");
        String myToken = register("Me", me, "secret", 'M', 30);
        // A separate client logs in as the app's user, puts the peer on that user's roster, then
        // disconnects.
        ChatPeer earlier = new ChatPeer(app, me, myToken);
        // Creating the entry also asks the peer for a subscription. After the service syncs the
        // roster, the stored contact is AUTH_REQ_SENT.
        Roster.getInstanceFor(earlier.connection).createEntry(ChatPeer.jid(peerEmail), "Peer", null);
        earlier.connection.disconnect();
        ChatPeer peer = new ChatPeer(app, peerEmail, register("Peer", peerEmail, "secret", 'F', 28));
        // The app's user has no session online now, so the server holds this message offline.
        peer.send(me, "while you were away");
        signIn(myToken);
        AtomicReference<MediaPlayer> player = new AtomicReference<>();
        // Captures the MediaPlayer the service creates for its notification sound.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> player.set(mp));
        start();

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        idleUntil("offline message notified", () -> !shadowOf(nm).getAllNotifications().isEmpty());
        // Exactly one ChatEvent: the offline message is delivered once at login.
        assertEquals(1, chats.size());
        ChatEvent offline = chats.get(0);
        assertEquals(peerEmail, offline.getPeer());
        assertEquals("while you were away", offline.getBody());
        ContactEntry contact = db.findContact(peerEmail);
        assertEquals(ContactStatus.AUTH_REQ_SENT, contact.getStatus());
        assertEquals(1, contact.getUnreadMsgs());
        assertEquals("while you were away", notified(nm));
        // While in the background, a notification is shown and the player is only prepared, not
        // started.
        assertEquals(ShadowMediaPlayer.State.PREPARED, shadowOf(player.get()).getState());

        // Brings an activity up to resumed before the live message arrives.
        Robolectric.buildActivity(Activity.class).setup();
        peer.send(me, "live");
        idleUntil("notify sound", () -> shadowOf(player.get()).getState() == ShadowMediaPlayer.State.STARTED);
        assertEquals("live", chats.get(1).getBody());
        List<ChatMessage> stored = db.findMessages(contact.getId());
        // History comes back in order: the offline message, then "live", which is incoming.
        assertEquals(2, stored.size());
        assertEquals("live", stored.get(1).getBody());
        assertFalse(stored.get(1).isMine());
        assertEquals("while you were away", notified(nm)); // in the foreground: sound only

        // the connection drops; after the automatic login what came meanwhile is stored once
        XMPPTCPConnection mine = (XMPPTCPConnection) ChatPeer.field(service.get(), "connection");
        // A fixed one-second delay makes the automatic reconnect quick.
        ReconnectionManager reconnection = ReconnectionManager.getInstanceFor(mine);
        reconnection.setReconnectionPolicy(ReconnectionManager.ReconnectionPolicy.FIXED_DELAY);
        reconnection.setFixedDelay(1);
        AtomicBoolean loggedInAgain = new AtomicBoolean();
        mine.addConnectionListener(new AbstractConnectionListener() { // called after the service's own
            @Override
            public void authenticated(XMPPConnection connection, boolean resumed) {
                loggedInAgain.set(true);
            }
        });
        // notifyConnectionError is private in Smack. Calling it by reflection drops the connection
        // as a real network error would, which starts the ReconnectionManager.
        Method lost = XMPPTCPConnection.class.getDeclaredMethod("notifyConnectionError", Exception.class);
        lost.setAccessible(true);
        lost.invoke(mine, new IOException("network lost"));
        // Sent while the app's user is offline, so the server keeps it for the next login.
        peer.send(me, "while the network was lost");
        idleUntil("logged in again", loggedInAgain::get);
        peer.send(me, "back");
        idleUntil("live again", () -> chats.get(chats.size() - 1).getBody().equals("back"));
        // Four events and four stored messages: offline, live, the one sent during the outage, and
        // "back". None is stored twice.
        assertEquals(4, chats.size());
        assertEquals(4, db.findMessages(contact.getId()).size());
        peer.connection.disconnect();
    }

    /**
     * Asserts that exactly one notification is showing and returns its text.
     */
    private static String notified(NotificationManager nm) {
        List<Notification> shown = shadowOf(nm).getAllNotifications();
        assertEquals(1, shown.size());
        return shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    /** A message sent while the service still connects is kept in the history. */
    @Test
    public void messageSentWhileConnectingIsKept() throws Exception {
        signedInUser();
        db = ContactDataSource.getInstance(app);
        db.open();
        String peerEmail = newEmail("peer");
        // The contact exists before the service starts, so its id is known for the history lookup.
        ContactEntry peer = db.addContact(peerEmail, "Peer", null, 'F', (byte) 28);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
        synchronized (db) { // the service's start waits to open the store, so it has no connection yet
            service = Robolectric.buildService(XmppHandler.class).create();
            // The NamedLocation for the peer is posted while the service still has no connection;
            // the test expects it to show up as one message in the peer's history.
            EventBus.getDefault().post(new NamedLocation(peerEmail, 1000, "early"));
            idleUntil("kept", () -> db.findMessages(peer.getId()).size() == 1);
        }
        // Matches the open made earlier in this test.
        db.close();
    }

    /** Several new people ask and write at once: the request and the first message both stay. */
    @Test
    public void aNewPeersRequestAndFirstMessageArrivingTogetherAreBothKept() throws Exception {
        String me = signedInUser();
        List<String> emails = new ArrayList<>();
        List<ChatPeer> peers = new ArrayList<>();
        // Six peers, so that requests and messages from several strangers overlap.
        for (int i = 0; i < 6; i++) {
            emails.add(newEmail("new"));
            peers.add(new ChatPeer(app, emails.get(i), register("New", emails.get(i), "secret", 'F', 25)));
        }
        start();
        List<Callable<Void>> firstContacts = new ArrayList<>();
        for (ChatPeer peer : peers) { // as ConversationActivity.sendMessage: addBuddy, then the message
            firstContacts.add(() -> {
                // Each peer adds the app's user, which sends a subscribe, and then writes, racing
                // the other peers.
                Roster.getInstanceFor(peer.connection).createEntry(ChatPeer.jid(me), "Me", null);
                peer.send(me, "first");
                return null;
            });
        }
        // One thread per peer, so all six run at once. invokeAll waits for every task, and get
        // rethrows any failure.
        ExecutorService together = Executors.newFixedThreadPool(peers.size());
        for (Future<Void> sent : together.invokeAll(firstContacts)) {
            sent.get();
        }
        together.shutdown();
        db.open();
        for (String email : emails) {
            idleUntil("request and message from " + email, () -> {
                ContactEntry c = db.findContact(email);
                // Both arrivals must land on the same contact: the request as AUTH_REQ_RECEIVED
                // and the message as one unread. If either is lost, the wait never succeeds.
                return c != null && c.getStatus() == ContactStatus.AUTH_REQ_RECEIVED && c.getUnreadMsgs() == 1;
            });
            assertEquals("first", db.findMessages(db.findContact(email).getId()).get(0).getBody());
        }
        db.close();
        for (ChatPeer peer : peers) {
            peer.connection.disconnect();
        }
    }

    /**
     * Counter that keeps names unique across afterPresence calls.
     */
    private int users;

    /** The status a contact reaches from a stored status when a presence of this type arrives. */
    private ContactStatus afterPresence(Presence.Type type, String from) throws Exception {
        // For example, the third call gives "u3." followed by a fresh email.
        String name = "u" + (++users) + "." + newEmail("x");
        // A null from means no stored contact, which checks a presence from a stranger.
        if (from != null) {
            db.addContact(name, name, null, 'F', (byte) 20);
            db.setStatus(name, ContactStatus.valueOf(from));
        }
        Presence presence = new Presence(type);
        presence.setFrom(ChatPeer.jid(name));
        // processStanza runs directly on the test thread, so the status can be read right
        // afterwards without waiting.
        service.get().processStanza(presence);
        ContactEntry after = db.findContact(name);
        // Null when the presence created no contact.
        return after == null ? null : after.getStatus();
    }

    @Test
    public void presenceStanzasMoveTheContactStatus() throws Exception {
        signedInUser();
        start();
        db.open();
        // Each rule reads "presence-type stored-status expected-status".
        String[] rules = {
                "subscribe INITIAL AUTH_REQ_RECEIVED", "subscribe AUTH_FIRST_REJECT AUTH_REQ_RECEIVED",
                "subscribe AUTH_REQ_SENT FRIEND", "subscribe AUTH_2NDREQ_SENT FRIEND",
                "subscribe AUTH_FIRST_REJECTED FRIEND", "subscribe FRIEND FRIEND",
                "subscribe AUTH_REJECTED AUTH_REJECTED", "subscribe AUTH_REQ_RECEIVED AUTH_REQ_RECEIVED",
                "subscribed AUTH_REQ_SENT FRIEND", "subscribed AUTH_2NDREQ_SENT FRIEND",
                "subscribed INITIAL INITIAL", "subscribed AUTH_FIRST_REJECTED AUTH_FIRST_REJECTED",
                "unsubscribed AUTH_REQ_SENT AUTH_FIRST_REJECTED", "unsubscribed AUTH_2NDREQ_SENT AUTH_REJECTED",
                "unsubscribed FRIEND FRIEND", "unsubscribed AUTH_FIRST_REJECTED AUTH_FIRST_REJECTED"};
        for (String rule : rules) {
            String[] r = rule.split(" ");
            assertEquals(rule, ContactStatus.valueOf(r[2]), afterPresence(Presence.Type.valueOf(r[0]), r[1]));
        }
        // From a stranger: subscribe creates an AUTH_REQ_RECEIVED contact, subscribed creates an
        // INITIAL one, and unsubscribed creates none.
        assertEquals(ContactStatus.AUTH_REQ_RECEIVED, afterPresence(Presence.Type.subscribe, null));
        assertEquals(ContactStatus.INITIAL, afterPresence(Presence.Type.subscribed, null));
        assertNull(afterPresence(Presence.Type.unsubscribed, null));
        // The first change event comes from the first rule and carries the status after the
        // change.
        assertEquals(ContactStatus.AUTH_REQ_RECEIVED, changes.get(0).getContactEntry().getStatus());
        db.close();
    }

    @Test
    public void addBuddyAndRejectBuddyAdvanceTheRequestCounter() throws Exception {
        String me = signedInUser();
        String peerEmail = newEmail("peer");
        String peerToken = register("Peer", peerEmail, "secret", 'F', 28);
        start();
        db.open();
        // One contact is reused for every rule; its status is reset before each one.
        db.addContact(peerEmail, "Peer", null, 'F', (byte) 28);
        String[] rules = {
                "add INITIAL AUTH_REQ_SENT", "add AUTH_FIRST_REJECT AUTH_REQ_SENT",
                "add AUTH_FIRST_REJECTED AUTH_2NDREQ_SENT", "add AUTH_REQ_RECEIVED FRIEND",
                "add AUTH_REQ_SENT AUTH_REQ_SENT", "add AUTH_2NDREQ_SENT AUTH_2NDREQ_SENT",
                "add FRIEND FRIEND", "add AUTH_REJECTED AUTH_REJECTED",
                "reject AUTH_REQ_RECEIVED AUTH_FIRST_REJECT", "reject AUTH_FIRST_REJECT AUTH_REJECTED",
                "reject FRIEND FRIEND"};
        for (String rule : rules) {
            String[] r = rule.split(" ");
            db.setStatus(peerEmail, ContactStatus.valueOf(r[1]));
            ContactEntry ce = db.findContact(peerEmail);
            // The returned status and the stored status must agree.
            ContactStatus got = r[0].equals("add") ? service.get().addBuddy(ce) : service.get().rejectBuddy(ce);
            assertEquals(rule, ContactStatus.valueOf(r[2]), got);
            assertEquals(rule, got, db.findContact(peerEmail).getStatus());
        }
        db.close();

        // the first add put the peer on the roster and asked for a subscription
        ChatPeer peer = new ChatPeer(app, peerEmail, peerToken);
        EntityBareJid mine = ChatPeer.jid(me);
        idleUntil("subscription request", () -> peer.askedBy.contains(mine));
        peer.connection.disconnect();
    }
}
