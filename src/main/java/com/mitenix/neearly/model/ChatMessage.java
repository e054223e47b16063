package com.mitenix.neearly.model;

/**
 * One chat bubble as shown in a conversation; mine tells whether the local user sent it.
 */
public class ChatMessage {

    private final String id;
    private final String user;
    private final boolean mine;
    private final long timestamp;
    private final String body;
    private final String type;

    /**
     * Immutable: each field is set once here. Note that mine comes before timestamp in the
     * arguments.
     */
    public ChatMessage(String id, String user, boolean mine, long timestamp, String body, String type) {
        this.id = id;
        this.user = user;
        this.mine = mine;
        this.timestamp = timestamp;
        this.body = body;
        this.type = type;
    }

    public String getBody() {
        return body;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * The only flag that tells sent from received messages.
     */
    public boolean isMine() {
        return mine;
    }
}
