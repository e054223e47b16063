/*
 * Runs an Android service that keeps one XMPP connection for the signed-in user and links it to
 * the local contact and message store and to EventBus. onCreate records the singleton and calls
 * startChat, which connects on a background thread. The connected callback sets up the roster and
 * logs in. The authenticated callback then syncs roster entries into the store, drains offline
 * messages, sends available presence and only then registers for live chat messages. processStanza
 * handles incoming subscription presences as contact-status transitions, and addBuddy and
 * rejectBuddy handle the outgoing side. stopChat undoes startChat when the service is destroyed.
 */
package com.mitenix.neearly.chat;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.mitenix.neearly.Application;
import com.mitenix.neearly.R;
import com.mitenix.neearly.activities.UsersActivity;
import com.mitenix.neearly.model.BaseUser;
import com.mitenix.neearly.db.ContactDataSource;
import com.mitenix.neearly.db.ContactStatus;
import com.mitenix.neearly.events.ChatEvent;
import com.mitenix.neearly.events.ContactChangedEvent;
import com.mitenix.neearly.events.NamedLocation;
import com.mitenix.neearly.model2.ContactEntry;
import com.mitenix.neearly.utils.AppPrefs;
import com.mitenix.neearly.utils.AppUtils;
import com.mitenix.neearly.utils.NotificationHelper;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.Subscribe;
import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.ReconnectionManager;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.chat2.Chat;
import org.jivesoftware.smack.chat2.ChatManager;
import org.jivesoftware.smack.chat2.IncomingChatMessageListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.roster.PresenceEventListener;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterEntry;
import org.jivesoftware.smack.roster.RosterListener;
import org.jivesoftware.smack.roster.packet.RosterPacket;
import org.jivesoftware.smack.sm.predicates.ForEveryStanza;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smack.util.Async;
import org.jivesoftware.smackx.delay.DelayInformationManager;
import org.jivesoftware.smackx.offline.OfflineMessageManager;
import org.jivesoftware.smackx.ping.PingManager;
import org.jxmpp.jid.BareJid;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.FullJid;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Localpart;
import org.jxmpp.stringprep.XmppStringprepException;

/**
 * The class is its own connection, stanza and chat listener, so Smack callbacks run on Smack
 * threads while the lifecycle methods run on the main thread, and both sides share the fields
 * below.
 */
public class XmppHandler extends Service implements ConnectionListener, StanzaListener,
        IncomingChatMessageListener {

  /**
   * addBuddy passes this group list for every roster entry it creates.
   */
  private final static String[] defaultGroups = {"Buddies"};
  /**
   * Assigned in onCreate; before that getInstance throws IllegalStateException.
   */
  private static XmppHandler instance = null;
  /**
   * getAndSet makes start and stop idempotent: only the first startChat registers and connects,
   * and only a stopChat after a start tears down.
   */
  private AtomicBoolean running = new AtomicBoolean(false);

  /**
   * Built lazily by connect and set back to null by stopChat's thread; addBuddy, rejectBuddy and
   * isOnline read null as "no session".
   */
  private AbstractXMPPConnection connection = null;
  private Roster roster = null;
  private MediaPlayer notifyPlayer;
  /**
   * Written only by the ConnectionListener callbacks; isOnline needs AUTHENTICATED.
   */
  private ConnectionState state = ConnectionState.DISCONNECTED;
  /**
   * Stays null until the first authenticated callback finishes processing offline messages.
   */
  private ChatManager chatManager = null;
  private ContactDataSource chatStore;

  public static XmppHandler getInstance() {
    if (instance == null) {
      throw new IllegalStateException();
    }
    return instance;
  }

  /**
   * This returns null when the escaped name is not a valid localpart or no connection is built
   * yet. Callers check for null and skip sending instead of failing.
   */
  private EntityBareJid toJid(String username) {
    if (connection == null) {
      return null;
    }
    try {
      Localpart localpart = Localpart.from(StringEscaper.escape(username));
      return JidCreate.entityBareFrom(localpart, connection.getXMPPServiceDomain());
    } catch (XmppStringprepException e) {
        // not a valid localpart
    }
    return null;
  }

  /**
   * The store is opened on the same background thread, before connect, so neither the store
   * opening nor the network connect runs on the calling thread.
   */
  private void startChat(final String email, final String pwd) {
    if (!running.getAndSet(true)) {
      EventBus.getDefault().register(this);
      Async.go(new Runnable() {

        @Override
        public void run() {
            chatStore.open();
            connect(email, pwd);
        }
      });
    }
  }

  /**
   * Send failures are logged and swallowed. The caller has already written the message to the
   * store, so it stays in history either way.
   */
  private void sendMessage(String text, EntityBareJid to) {
    // Before the first login chatManager is null, and the message is only kept in history.
    if (to != null && chatManager != null) {
      Log.d("NeearlyChatService", "Sending message to :" + to.toString());
      // chatWith gives a Chat for this bare JID, which is the address the message is sent to.
      Chat chat = chatManager.chatWith(to);
      try {
        Message message = new Message(to, Message.Type.chat);
        message.setBody(text);
        chat.send(message);
      } catch (SmackException.NotConnectedException e) {
        e.printStackTrace();
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    } else {
      Log.w("NeearlyChatService", "sendMessage: jid is null or not logged in");
    }
  }

  /**
   * Synchronized on the service, like processStanza, so stored messages and contact updates from
   * different Smack threads do not interleave.
   */
  private synchronized void handleIncomingMessage(EntityBareJid from, Message message) {
    if (from != null && message.getBody() != null) {
        // Reverses the escaping that toJid applies, so the stored username matches the key used on
        // the outgoing side.
        String username = StringEscaper.unescape(from.getLocalpart().toString());
        // Delayed or offline messages carry a delay timestamp. Using it keeps their original send
        // time in history instead of the time they were fetched.
        Date timestamp = DelayInformationManager.getDelayTimestamp(message);
        long time;
        if (timestamp != null) {
            time = timestamp.getTime();
        } else {
            time = System.currentTimeMillis();
        }
        // The true flag marks the message as incoming; onOutgoingMessageEvent stores its messages
        // with false.
        chatStore.addMessage(username, true, time, message.getBody());
        EventBus.getDefault().post(new ChatEvent(username, time, message.getBody()));
        Log.d("NeearlyChatService", "Received message from :" + from + " event sent.");
        // When the app is in the foreground only the sound plays; otherwise a notification is
        // posted that opens the users screen.
        if (Application.getInstance().isForeground()) {
            // Checking isPlaying keeps a burst of messages from restarting the sound while it is
            // still playing.
            if (!notifyPlayer.isPlaying()) {
                notifyPlayer.start();
            }
        } else {
            Intent intent = new Intent(this, UsersActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            // A distinct action per intent keeps Intent.filterEquals from treating two
            // notification intents as the same.
            intent.setAction(Long.toString(System.currentTimeMillis()));
            NotificationHelper.getInstance(this).sendMessageNotification(intent, message.getBody());
        }
    }
  }

  /**
   * Does nothing unless authenticated, so stopChat's unavailable presence is only sent on a live
   * session.
   */
  private void sendPresence(Presence.Type presenceType) {
    if (this.isOnline()) {
      sendStanza(new Presence(presenceType));
    }
  }

  /**
   * Expects a non-null connection. Send errors are logged, not thrown, so callers carry on as if
   * the stanza went out.
   */
  private void sendStanza(Stanza stanza) {
    try {
      connection.sendStanza(stanza);
    } catch (SmackException.NotConnectedException e) {
        Log.e("NeearlyChatService", "Error sending stanza: " + e.getMessage());
        e.printStackTrace();
    } catch (InterruptedException e) {
        Log.e("NeearlyChatService", "Error sending stanza: " + e.getMessage());
        e.printStackTrace();
    }
  }

  /**
   * Maps the roster subscription to a status. A "both" entry with presence visible both ways
   * becomes FRIEND, and a "none" entry with a pending request becomes AUTH_REQ_SENT. Anything else
   * leaves the stored status as it is, but a missing contact is still created.
   */
  private void syncRosterEntry(RosterEntry entry) {
    ContactStatus newRemoteStatus = null;
    if (entry.getType() == RosterPacket.ItemType.both
            && entry.canSeeMyPresence() && entry.canSeeHisPresence()) {
        newRemoteStatus = ContactStatus.FRIEND;
    } else if (entry.getType() == RosterPacket.ItemType.none
            && entry.isSubscriptionPending()) {
        newRemoteStatus = ContactStatus.AUTH_REQ_SENT;
    }
    // Roster items without a localpart, such as bare domains, cannot map to a username and are
    // skipped.
    Localpart localpart = entry.getJid().getLocalpartOrNull();
    if (localpart != null) {
        String username = localpart.asUnescapedString().intern();
        ContactEntry contactEntry = chatStore.findContact(username);
        if (contactEntry == null) {
            // unknown contact but on our roster! Add it to the database
            contactEntry = chatStore.addContact(username, entry.getName(), null,
                'X', (byte) 0);
        }
        // The store is written only when the status actually changes, for example from
        // AUTH_REQ_SENT to FRIEND once the peer has accepted.
        if (newRemoteStatus != null && newRemoteStatus != contactEntry.getStatus()) {
            chatStore.setStatus(username, newRemoteStatus);
        }
    }
  }

  /**
   * The configuration and connection are built only on the first call; later calls reuse the same
   * connection object.
   */
  private void connect(String email, String passwd) {
    Log.d("NeearlyChatService", "initConnection()");
    if (connection == null) {
      try {
        // The default ping interval applies to connections created after it is set, so it must
        // come before the XMPPTCPConnection is constructed.
        PingManager.setDefaultPingInterval(120);
        // TLS is required and uses the app's SSL context. Presence is not sent at login so that
        // offline messages can be fetched before the server sees the client as available;
        // authenticated sends presence afterwards.
        final XMPPTCPConnectionConfiguration config = XMPPTCPConnectionConfiguration.builder()
                .setUsernameAndPassword(email, passwd)
                .setResource(String.format("Neearly %1$s - Android", AppUtils.getAppVersion(this)))
                .setXmppDomain("chat.example")
                .setHostAddress(InetAddress.getByName("srv1.chat.example"))
                .setConnectTimeout(10000)
                .setPort(34598)
                .setCompressionEnabled(true)
                .setCustomSSLContext(AppUtils.createSslContext(this))
                .setSecurityMode(ConnectionConfiguration.SecurityMode.required)
                .setKeystoreType(null)
                .setSendPresence(false)
                .build();
                // The listeners are attached once, together with the connection, so reconnects
                // made by ReconnectionManager keep reporting to this service.
                connection = new XMPPTCPConnection(config);
        connection.addConnectionListener(this);
        // ForEveryStanza sends every inbound stanza to processStanza, which handles only Presence.
        connection.addAsyncStanzaListener(this, ForEveryStanza.INSTANCE);
      } catch (XmppStringprepException | UnknownHostException e) {
        e.printStackTrace();
      }
    }
    // If building the configuration failed, for example because the host lookup failed, nothing
    // else happens here and no retry is scheduled.
    if (connection == null) {
      return;
    }
      try {
          // A successful connect triggers the connected callback, which performs the login.
          // Failures are only logged and state stays DISCONNECTED.
          connection.connect();
      } catch (IOException | SmackException | XMPPException | InterruptedException e) {
          Log.d("NeearlyChatService", "Something went wrong while connecting ,make sure the credentials are right and try again");
          e.printStackTrace();
      }
  }

  private void logRosterEntry(RosterEntry entry) {
      if (entry != null) {
        Log.d("NeearlyChatService", "Roster Entry: " + entry
                + " name=" + entry.getName()
                + " status=" + entry.getType().name()
                + " subpending=" + entry.isSubscriptionPending()
                + " approved=" + entry.isApproved()
                + " canseehis=" + entry.canSeeHisPresence()
                + " canseemy=" + entry.canSeeMyPresence());
      }
  }

  /**
   * EventBus is unregistered on the calling thread first, so no outgoing message events arrive
   * during teardown. The network work runs on a named background thread.
   */
  private void stopChat() {
    if (running.getAndSet(false)) {
      Log.d("NeearlyChatService", "Stopping chat service...");
      EventBus.getDefault().unregister(this);
      Async.go(new Runnable() {
          @Override
          public void run() {
              if (connection != null) {
                  // Unavailable presence goes out before the disconnect, while isOnline can still
                  // be true.
                  sendPresence(Presence.Type.unavailable);
                  // The listeners are removed before disconnecting, so the closing connection
                  // sends no more callbacks to this service.
                  connection.removeAsyncStanzaListener(XmppHandler.this);
                  connection.removeConnectionListener(XmppHandler.this);
                  connection.disconnect();
                  // Setting the field to null makes the next connect build a fresh connection.
                  connection = null;
              }
              chatStore.close();
              Log.i("NeearlyChatService", "Stop finished");
          }
      }, "chatService stopthr");
    }
  }

  @Override
  public synchronized void processStanza(Stanza stanza) {
    Log.d("NeearlyChatService", "processStanza: "+ stanza);
    if (stanza instanceof Presence) {
        Log.d("NeearlyChatService", "Received presence packet");
        Presence presence = (Presence) stanza;
        Localpart localpart = presence.getFrom().getLocalpartOrNull();
        // Presences from the server domain itself have no localpart and are dropped here.
        if (localpart == null) {
          Log.w("NeearlyChatService", "Error localpart for presence stanza is null: " + presence.getFrom());
          return;
        }
        String username = StringEscaper.unescape(localpart.toString());
        ContactEntry contact;
        Presence reply;
        switch (presence.getType()) {
          // Example: after we asked a peer (status AUTH_REQ_SENT), their own subscribe request is
          // answered with subscribed and the contact becomes FRIEND with no user action.
          case subscribe: // Contact sent an Auth REQ
            Log.d("NeearlyChatService", "Presence Subscribe Packet: " + presence + " from=" + username);
            contact = chatStore.findContact(username);
            if (contact == null) {
              // Contact does not exist in local database, but we have an auth request
              contact = chatStore.addContact(username, "", "", ' ', (byte) 0);
            }
            switch (contact.getStatus()) {
                case INITIAL:
                case AUTH_FIRST_REJECT:
                    // Friend Request received
                    chatStore.setStatus(username, ContactStatus.AUTH_REQ_RECEIVED);
                    // The in-memory copy is updated too, so listeners of ContactChangedEvent see
                    // the new status without reading the store.
                    contact.setStatus(ContactStatus.AUTH_REQ_RECEIVED);
                    EventBus.getDefault().post(new ContactChangedEvent(contact));
                    break;
                case AUTH_FIRST_REJECTED:
                case AUTH_REQ_SENT:
                case AUTH_2NDREQ_SENT:
                    // Auth request already in db - accept it
                    reply = new Presence(Presence.Type.subscribed);
                    reply.setTo(presence.getFrom());
                    sendStanza(reply);
                    chatStore.setStatus(username, ContactStatus.FRIEND);
                    contact.setStatus(ContactStatus.FRIEND);
                    EventBus.getDefault().post(new ContactChangedEvent(contact));
                    break;
              // An existing friend asking again is answered with subscribed, and the stored status
              // is left unchanged.
              case FRIEND:
                  // Already a friend - accept it
                  reply = new Presence(Presence.Type.subscribed);
                  reply.setTo(presence.getFrom());
                  sendStanza(reply);
                  break;
              default:
                  Log.d("NeearlyChatService", "Skipped subscribe request on status " + contact.getStatus().name());
                  break;
            }
            break;
          // Replying subscribed to an accepted request makes the subscription mutual, so both
          // sides see each other's presence.
          case subscribed: // Contact accepted our AUTH or Request
            contact = chatStore.findContact(username);
            if (contact == null) {
              contact = chatStore.addContact(username, "", "", ' ', (byte) 0);
            }
            switch (contact.getStatus()) {
                case AUTH_REQ_SENT:
                case AUTH_2NDREQ_SENT:
                    // Our request was accepted - confirm it
                    reply = new Presence(Presence.Type.subscribed);
                    reply.setTo(presence.getFrom());
                    sendStanza(reply);
                    chatStore.setStatus(username, ContactStatus.FRIEND);
                    contact.setStatus(ContactStatus.FRIEND);
                    EventBus.getDefault().post(new ContactChangedEvent(contact));
                    break;
                default:
                    Log.d("NeearlyChatService", "Skipped subscribed event on status " + contact.getStatus().name());
                    break;
            }
            break;

          // Two rejections are allowed: a first rejection moves AUTH_REQ_SENT to
          // AUTH_FIRST_REJECTED, which lets addBuddy send one more request (AUTH_2NDREQ_SENT), and
          // rejecting that gives AUTH_REJECTED.
          case unsubscribed: // Contact rejected our AUTH (or removed from roster)
            contact = chatStore.findContact(username);
            if (contact == null) {
              // Unsubscribed from a contact that is not in the store needs no update.
              break;
            }
            Log.d("NeearlyChatService", "Remote contact in BD: " + contact.getUsername() + " " + contact.getStatus().name());
            switch (contact.getStatus()) {
                case AUTH_REQ_SENT:
                    // First rejection to Auth REQ
                    chatStore.setStatus(username, ContactStatus.AUTH_FIRST_REJECTED);
                    contact.setStatus(ContactStatus.AUTH_FIRST_REJECTED);
                    EventBus.getDefault().post(new ContactChangedEvent(contact));
                    break;
                case AUTH_2NDREQ_SENT: // Second rejection to Auth REQ
                    chatStore.setStatus(username, ContactStatus.AUTH_REJECTED);
                    contact.setStatus(ContactStatus.AUTH_REJECTED);
                    EventBus.getDefault().post(new ContactChangedEvent(contact));
                    break;
                default:
                    Log.d("NeearlyChatService", "Skipped unsubscribed event on status " + contact.getStatus().name());
                    break;
            }
            break;

          default:
            break;
        }
    }
  }

  /**
   * Returns the new status, or the current status while a reply is awaited. Returns null when
   * there is no connection, no valid JID or a roster error. The blocking roster reload means a
   * caller on the UI thread would stall until the server answers.
   */
  public ContactStatus addBuddy(final ContactEntry contact) {
    if (connection == null) {
        return null;
    } else {
        // An early return in the pending states means repeated requests do not send another
        // subscription.
        if (contact.getStatus() == ContactStatus.AUTH_REQ_SENT
                || contact.getStatus() == ContactStatus.AUTH_2NDREQ_SENT) {
            Log.d("NeearlyChatService", "addContact - skipping add on status " + contact.getStatus().name() + ". Awaiting answer...");
            return contact.getStatus();
        } else {
            EntityBareJid jid = toJid(contact.getUsername());
            if (jid == null) {
                Log.d("NeearlyChatService", "Error getting entity bare jid for " + contact.getUsername());
                return null;
            } else {
                ContactStatus newStatus = contact.getStatus();
                try {
                    // Reloading first makes getEntry reflect the server's roster rather than a
                    // stale local copy.
                    roster.reloadAndWait();
                    RosterEntry entry = roster.getEntry(jid);
                    if (entry == null) {
                        // Smack's createEntry also sends a subscribe request to the new contact.
                        roster.createEntry(jid, contact.getContactName(), defaultGroups);
                    } else {
                        // An existing entry triggers no new request here, but the status below is
                        // still advanced.
                        Log.d("NeearlyChatService", "addContact - roster exists");
                        logRosterEntry(entry);
                    }
                    // Example transitions: INITIAL or AUTH_FIRST_REJECT becomes AUTH_REQ_SENT,
                    // AUTH_FIRST_REJECTED becomes AUTH_2NDREQ_SENT, and AUTH_REQ_RECEIVED becomes
                    // FRIEND because adding a peer who asked accepts them.
                    switch (contact.getStatus()) {
                        case INITIAL:
                        case AUTH_FIRST_REJECT:
                            newStatus = ContactStatus.AUTH_REQ_SENT;
                            break;
                        case AUTH_FIRST_REJECTED:
                            newStatus = ContactStatus.AUTH_2NDREQ_SENT;
                            break;
                        case AUTH_REQ_RECEIVED:
                            newStatus = ContactStatus.FRIEND;
                            break;
                        default:
                            // Status not changed
                            break;
                    }
                    // Only the store is written; the passed ContactEntry keeps its old status, so
                    // callers must use the return value.
                    if (contact.getStatus() != newStatus) {
                        chatStore.open();
                        chatStore.setStatus(contact.getUsername(), newStatus);
                        chatStore.close();
                    }
                    return newStatus;
                } catch (Exception e) {
                    Log.w("NeearlyChatService", "addContact - roster error: " + e);
                    return null;
                }
            }
        }
    }
  }

  /**
   * Sends unsubscribed and then steps the status: AUTH_REQ_RECEIVED becomes AUTH_FIRST_REJECT and
   * AUTH_FIRST_REJECT becomes AUTH_REJECTED. Between those steps, a new subscribe from the peer
   * moves AUTH_FIRST_REJECT back to AUTH_REQ_RECEIVED in processStanza.
   */
  public ContactStatus rejectBuddy(final ContactEntry contact) {
    if (connection == null) {
      return null;
    } else {
        EntityBareJid jid = toJid(contact.getUsername());
        if (jid == null) {
            Log.d("NeearlyChatService", "Error getting entity bare jid for " + contact.getUsername());
            return null;
        } else {
            try {
                Presence rejectPresence = new Presence(Presence.Type.unsubscribed);
                rejectPresence.setTo(jid);
                // sendStanza swallows send errors, so the status change below happens even if the
                // rejection never reached the server.
                sendStanza(rejectPresence);
                ContactStatus newStatus = contact.getStatus();
                switch (contact.getStatus()) {
                    case AUTH_FIRST_REJECT:
                        newStatus = ContactStatus.AUTH_REJECTED;
                        break;
                    case AUTH_REQ_RECEIVED:
                        newStatus = ContactStatus.AUTH_FIRST_REJECT;
                        break;
                    default:
                        // Status not changed
                        break;
                }
                if (newStatus != contact.getStatus()) {
                    chatStore.open();
                    chatStore.setStatus(contact.getUsername(), newStatus);
                    chatStore.close();
                }
                return newStatus;
            } catch (Exception e) {
                return null;
            }
        }
    }
  }

  /**
   * Both checks are needed, because state can still read AUTHENTICATED after stopChat has cleared
   * the connection.
   */
  public boolean isOnline() {
    return connection != null && state == ConnectionState.AUTHENTICATED;
  }

  @Override
  public void connected(XMPPConnection connection) {
    Log.d("NeearlyChatService", "connected");
    // The per-default flag covers connections created later; the explicit enable covers this
    // already-built connection.
    ReconnectionManager.setEnabledPerDefault(true);
    ReconnectionManager.getInstanceFor(this.connection).enableAutomaticReconnection();
    roster = Roster.getInstanceFor(connection);
    roster.setSubscriptionMode(Roster.SubscriptionMode.manual);
    // These roster and presence listeners only log; contact state changes come from processStanza
    // and syncRosterEntry.
    roster.addRosterListener(new RosterListener() {
        @Override
        public void entriesAdded(Collection<Jid> addresses) {
            Log.d("NeearlyChatService", "RosterListener entriesAdded: "+ addresses);
        }

        @Override
        public void entriesDeleted(Collection<Jid> addresses) {
            Log.d("NeearlyChatService", "RosterListener entriesDeleted: "+ addresses);
        }

        @Override
        public void entriesUpdated(Collection<Jid> addresses) {
            Log.d("NeearlyChatService", "RosterListener entriesUpdated: "+ addresses);
        }

        @Override
        public void presenceChanged(Presence presence) {
            Log.d("NeearlyChatService", "RosterListener presenceChanged: "+ presence);
        }
    });
    roster.addPresenceEventListener(new PresenceEventListener() {
        @Override
        public void presenceAvailable(FullJid address, Presence availablePresence) {
            Log.d("NeearlyChatService", "presenceAvailable - address="+ address +" presence="+ availablePresence);
        }

        @Override
        public void presenceUnavailable(FullJid address, Presence presence) {
            Log.d("NeearlyChatService", "presenceUnavailable - address="+ address +" presence="+ presence);
        }

        @Override
        public void presenceError(Jid address, Presence errorPresence) {
            Log.d("NeearlyChatService", "presenceError - address="+ address +" presence="+ errorPresence);
        }

        @Override
        public void presenceSubscribed(BareJid address, Presence subscribedPresence) {
            Log.d("NeearlyChatService", "presenceSubscribed - address="+ address +" presence="+ subscribedPresence);
        }

        @Override
        public void presenceUnsubscribed(BareJid address, Presence unsubscribedPresence) {
            Log.d("NeearlyChatService", "presenceUnsubscribed - address="+ address +" presence="+ unsubscribedPresence);
        }
    });
    // CONNECTED is set before login; the authenticated callback later raises it to AUTHENTICATED.
    state = ConnectionState.CONNECTED;
    // Login is skipped when the connection is already authenticated, for example when a stream was
    // resumed.
    if (!connection.isAuthenticated()) {
      try {
        this.connection.login();
      } catch (SmackException | IOException | InterruptedException | XMPPException e) {
        e.printStackTrace();
      }
    }

  }



  @Override
  public void authenticated(XMPPConnection connection, boolean resumed) {
    Log.d("NeearlyChatService", "authenticated");
    state = ConnectionState.AUTHENTICATED;
    try {
      // The roster is reloaded only if it did not load on its own at login. If reload fails, the
      // sync below works with whatever entries are present.
      if (!roster.isLoaded()) {
        roster.reloadAndWait();
      }
    } catch (SmackException.NotLoggedInException e) {
      e.printStackTrace();
    } catch (SmackException.NotConnectedException e) {
      e.printStackTrace();
    } catch (InterruptedException e) {
      e.printStackTrace();
    }

    /* load roster */
    Collection<RosterEntry> entries = roster.getEntries();
    Log.d("NeearlyChatService", "Roster loaded. Total "+ entries.size()+ " entries");
    for (RosterEntry entry : entries) {
      syncRosterEntry(entry);
      logRosterEntry(entry);
    }

    /* process offline messages */
    // The listener of an earlier login on this connection would store them a second time.
    if (chatManager != null) {
      chatManager.removeIncomingListener(this);
    }
    OfflineMessageManager offline = new OfflineMessageManager(connection);
    try {
      List<Message> messages = offline.getMessages();
      Log.d("NeearlyChatService", "Got " + offline.getMessageCount() + " offline messages. Processing...");
      for (Message message : messages) {
        Log.d("NeearlyChatService", "Received from 【" + message.getFrom() + "】 message: " + message.toString());
        // asEntityBareJidIfPossible yields null for senders without a localpart, and
        // handleIncomingMessage ignores those.
        handleIncomingMessage(message.getFrom().asEntityBareJidIfPossible(), message);
      }
      // Deletion comes after processing, so a failure partway leaves the messages on the server
      // for the next login.
      offline.deleteMessages();
    } catch (SmackException.NoResponseException e) {
      e.printStackTrace();
    } catch (XMPPException.XMPPErrorException e) {
      e.printStackTrace();
    } catch (SmackException.NotConnectedException e) {
      e.printStackTrace();
    } catch (InterruptedException e) {
      e.printStackTrace();
    } finally {
      // In finally, presence is sent even if offline retrieval failed, so the user still becomes
      // available.
      sendPresence(Presence.Type.available);

    }
    // getInstanceFor returns the per-connection manager, so after the removal above exactly one
    // registration of this listener remains.
    chatManager = ChatManager.getInstanceFor(connection);
    chatManager.addIncomingListener(this);
  }

  @Override
  public void connectionClosed() {
    Log.d("NeearlyChatService", "Connection Closed");
    // Any close clears AUTHENTICATED, so isOnline turns false and sendPresence stops sending.
    state = ConnectionState.DISCONNECTED;
  }

  @Override
  public void connectionClosedOnError(Exception e) {
    Log.d("NeearlyChatService", "Connection Closed on Error: " + e.getMessage());
    state = ConnectionState.DISCONNECTED;
  }

  @Override
  public void reconnectingIn(int seconds) {
    Log.d("NeearlyChatService", "Reconnecting in " + seconds);
    // CONNECTING keeps isOnline false until the reconnected session authenticates again.
    state = ConnectionState.CONNECTING;
  }

  @Override
  public void reconnectionFailed(Exception e) {
    Log.d("NeearlyChatService", "Reconnection failed");
    state = ConnectionState.DISCONNECTED;
  }

  @Override
  public void reconnectionSuccessful() {
    Log.d("NeearlyChatService", "Reconnection Successful");
    // Only CONNECTED here; the authenticated callback that follows sets AUTHENTICATED and runs the
    // roster and offline sync again.
    state = ConnectionState.CONNECTED;
  }

  @Override
  public void newIncomingMessage(EntityBareJid from, Message message, Chat chat) {
    Log.d("NeearlyChatService", "newIncomingMessage: from=" + from + " message=" + message + " chat=" + chat);
    handleIncomingMessage(from, message);
  }

  @Override
  public IBinder onBind(Intent intent) {
    return new WeakServiceBinder<>(this);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    Log.d("NeearlyChatService", "onCreate");
    XmppHandler.instance = this;
    notifyPlayer = MediaPlayer.create(this, R.raw.notify);
    chatStore = ContactDataSource.getInstance(this);
    final BaseUser user = Application.getInstance().getCurrentUser();
    AppPrefs appPrefs = new AppPrefs(getApplicationContext());
    final String token = appPrefs.getToken();
    // The session starts only with a current user and a non-empty token. The token is used as
    // the password.
    if (user != null && !TextUtils.isEmpty(token)) {
        // The email is escaped before being used as the XMPP username, in the same way toJid
        // escapes peer names.
        startChat(StringEscaper.escape(user.email), token);
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    stopChat();
    Log.d("NeearlyChatService", "onDestroy");
  }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onOutgoingMessageEvent(NamedLocation event) {
        String name = event.getPeer();
        EntityBareJid to = toJid(name);
        chatStore.addMessage(name, false, event.getTime(), event.getBody());
        sendMessage(event.getBody(), to);
    }

  @Override
  public boolean onUnbind(Intent intent) {
    return super.onUnbind(intent);
  }

  /**
   * Only AUTHENTICATED makes isOnline true; the other values just track the connection callbacks.
   */
  enum ConnectionState {
    CONNECTED,
    AUTHENTICATED,
    CONNECTING,
    DISCONNECTING,
    DISCONNECTED,
  }
}
