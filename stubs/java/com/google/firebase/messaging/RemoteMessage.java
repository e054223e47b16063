// Stand-in for Firebase Cloud Messaging's RemoteMessage: a push's sender and data pairs.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
    private final String from;
    private final Map<String, String> data;

    /**
     * Reads a push as it arrives in an intent's extras: "from" is the sender, and every other
     * string extra is a data pair.
     */
    @SuppressWarnings("deprecation") // Bundle.get: the extras hold values of any type
    public RemoteMessage(Bundle bundle) {
        Map<String, String> pairs = new HashMap<>();
        String sender = null;
        if (bundle != null) {
            sender = bundle.getString("from");
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                // Only "from" is dropped here; Firebase also leaves reserved keys such as
                // collapse_key out of the data.
                if (!"from".equals(key) && value instanceof String) {
                    pairs.put(key, (String) value);
                }
            }
        }
        this.from = sender;
        this.data = Collections.unmodifiableMap(pairs);
    }

    /** The sender, or null when not known. */
    public String getFrom() {
        return from;
    }

    /** The data pairs; empty, never null, when there are none. */
    public Map<String, String> getData() {
        return data;
    }

    @Override
    public String toString() {
        return "RemoteMessage{from=" + from + ", data=" + data + "}";
    }
}
