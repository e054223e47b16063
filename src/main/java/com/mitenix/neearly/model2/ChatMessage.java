/*
 * Holds one chat message: its id, peer Jid, mine flag, timestamp, body and contact id, all set
 * once in the constructor. Getters return the stored values. toString prints the timestamp, then
 * on a new line the mine flag, the peer and the body.
 */
package com.mitenix.neearly.model2;

import org.jxmpp.jid.Jid;

public class ChatMessage {

    private long id;
    private Jid peer;
    private boolean mine;
    private long timestamp;
    private String body;
    private long contactId;

    public ChatMessage(long id, Jid peer, boolean mine, long timestamp, String body, long contactId) {
        this.id = id;
        this.peer = peer;
        this.mine = mine;
        this.body = body;
        this.timestamp = timestamp;
        this.contactId = contactId;
    }

    public long getId() {
        return id;
    }

    public Jid getPeer() {
        return peer;
    }

    public boolean isMine() {
        return mine;
    }

    public String getBody() {
        return body;
    }

    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public String toString() {
        return getTimestamp() + "\nmine: " + isMine() + " - " + getPeer() + ": "  + getBody();
    }

}
