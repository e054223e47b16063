package com.mitenix.neearly.events;

/**
 * Immutable place with a display name, a time value and an address string.
 */
public class NamedLocation {
    private String name;
    private long time;
    private String address;

    public NamedLocation(String name, long time, String address) {
        this.name = name;
        this.time = time;
        this.address = address;
    }

    public String getName() {
        return name;
    }

    public long getTime() {
        return time;
    }

    public String getAddress() {
        return address;
    }
}
