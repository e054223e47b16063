// Stand-in for Firebase's events Event, under the decompiled names the components code uses
// (a_2 = Event, a() = getType(), b() = getPayload()).
package com.google.firebase.b;

public class a_2<T> {
    private final Class<T> type;
    private final T payload;

    public a_2(Class<T> type, T payload) {
        this.type = com.google.android.gms.common.internal.r.a(type);
        this.payload = payload;
    }

    /** The event's type, which picks its handlers. */
    public Class<T> a() {
        return type;
    }

    /** The event's payload. */
    public T b() {
        return payload;
    }

    @Override
    public String toString() {
        return "Event{type: " + type + ", payload: " + payload + "}";
    }
}
