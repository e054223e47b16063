package com.mitenix.neearly.events;

/**
 * Posted for each incoming chat message: the peer's plain username, the message time and its text.
 */
public class ChatEvent {
    private final String peer;
    private final long time;
    private final String body;

    /**
     * All fields are final and have no setters, so a posted event never changes.
     */
    public ChatEvent(String peer, long time, String body) {
        this.peer = peer;
        this.time = time;
        this.body = body;
    }

    public String getPeer() {
        return peer;
    }

    public long getTime() {
        return time;
    }

    public String getBody() {
        return body;
    }
}
