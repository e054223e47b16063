package com.mitenix.neearly.events;

/**
 * Immutable outgoing chat message: the peer's username, a time value and the text.
 */
public class NamedLocation {
    private String peer;
    private long time;
    private String body;

    public NamedLocation(String peer, long time, String body) {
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
