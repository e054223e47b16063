package com.mitenix.neearly.chat;

import android.content.Context;

import com.mitenix.neearly.Harness;
import com.mitenix.neearly.utils.AppUtils;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.filter.PresenceTypeFilter;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.ping.PingManager;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Domainpart;
import org.jxmpp.jid.parts.Localpart;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A second XMPP client logged in on the chat server as another user (it answers no subscription
 * request by itself), and the start of the app's own chat service.
 */
public class ChatPeer {

    public final XMPPTCPConnection connection;
    /**
     * Smack calls async stanza listeners on its own threads while the test thread reads these
     * lists, so they are copy-on-write.
     */
    public final List<String> bodies = new CopyOnWriteArrayList<>();
    /**
     * The bare JID of each subscribe sender, with repeats kept.
     */
    public final List<Jid> askedBy = new CopyOnWriteArrayList<>();

    public ChatPeer(Context context, String email, String token) throws Exception {
        connection = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setUsernameAndPassword(StringEscaper.escape(email), token)
                .setXmppDomain("chat.example")
                .setHostAddress(InetAddress.getByName("127.0.0.1"))
                .setPort(34598)
                .setSecurityMode(ConnectionConfiguration.SecurityMode.required)
                .setCustomSSLContext(AppUtils.createSslContext(context))
                .setKeystoreType(null)
                .build());
        // Manual mode leaves incoming subscription requests unanswered, so the tests decide what
        // happens to them.
        Roster.getInstanceFor(connection).setSubscriptionMode(Roster.SubscriptionMode.manual);
        connection.addAsyncStanzaListener(this::collect, StanzaTypeFilter.MESSAGE);
        connection.addAsyncStanzaListener(s -> askedBy.add(s.getFrom().asBareJid()), PresenceTypeFilter.SUBSCRIBE);
        // connect and login both block, so a constructed peer is already logged in.
        connection.connect().login();
    }

    private void collect(Stanza stanza) {
        // The MESSAGE filter guarantees this cast. Messages without a body are skipped.
        String body = ((Message) stanza).getBody();
        if (body != null) {
            bodies.add(body);
        }
    }

    public static EntityBareJid jid(String email) throws Exception {
        return JidCreate.entityBareFrom(Localpart.from(StringEscaper.escape(email)), Domainpart.from("chat.example"));
    }

    /** Sends a chat message and waits until the server has taken it. */
    public void send(String toEmail, String body) throws Exception {
        Message message = new Message(jid(toEmail), Message.Type.chat);
        message.setBody(body);
        connection.sendStanza(message);
        // The ping blocks until the server replies. That reply comes after the message that went
        // before it on the same stream.
        PingManager.getInstanceFor(connection).pingMyServer();
    }

    /** Creates the app's chat service for the signed-in user and waits until it listens for chats. */
    public static ServiceController<XmppHandler> startService() {
        // Without media info for a source, Robolectric's MediaPlayer cannot prepare. This gives
        // any source a 200 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
        ServiceController<XmppHandler> service = Robolectric.buildService(XmppHandler.class).create();
        // The chatManager field becomes non-null only once the service has logged in, so the wait
        // relies on it.
        Harness.idleUntil("chat login", () -> field(service.get(), "chatManager") != null);
        return service;
    }

    /**
     * Reads only fields declared on the object's own class, not inherited ones. A reflection
     * failure becomes an AssertionError so the test fails.
     */
    static Object field(Object owner, String name) {
        try {
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
