// Stand-in for Google Play services' LocationRequest: the rates and priority asked of the fused
// location provider. Parcelable, so it can travel in an Intent extra.
package com.google.android.gms.location;

import android.os.Parcel;
import android.os.Parcelable;

public final class LocationRequest implements Parcelable {
    /** Block-level accuracy, the provider favours battery over precision. */
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    private long interval = 60 * 60 * 1000L;
    /** Negative until set: then it follows the interval. */
    private long fastestInterval = -1;
    private long maxWaitTime = 0;
    private int priority = PRIORITY_BALANCED_POWER_ACCURACY;

    public LocationRequest() {
    }

    /** Desired time between fixes, in milliseconds. */
    public LocationRequest setInterval(long millis) {
        if (millis < 0) {
            throw new IllegalArgumentException("invalid interval: " + millis);
        }
        interval = millis;
        return this;
    }

    /** Fastest rate at which fixes are accepted, in milliseconds. */
    public LocationRequest setFastestInterval(long millis) {
        if (millis < 0) {
            throw new IllegalArgumentException("invalid fastest interval: " + millis);
        }
        fastestInterval = millis;
        return this;
    }

    /** Longest time a fix may be held back to deliver it in a batch, in milliseconds. */
    public LocationRequest setMaxWaitTime(long millis) {
        maxWaitTime = millis;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        // This stub keeps any value, unlike Play services, which rejects an unknown priority.
        this.priority = priority;
        return this;
    }

    public long getFastestInterval() {
        // This stub falls back to the interval itself, unlike Play services, which defaults to a
        // sixth of it.
        return fastestInterval < 0 ? interval : fastestInterval;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(interval);
        dest.writeLong(fastestInterval);
        dest.writeLong(maxWaitTime);
        dest.writeInt(priority);
    }

    public static final Creator<LocationRequest> CREATOR = new Creator<LocationRequest>() {
        @Override
        public LocationRequest createFromParcel(Parcel in) {
            LocationRequest request = new LocationRequest();
            request.interval = in.readLong();
            request.fastestInterval = in.readLong();
            request.maxWaitTime = in.readLong();
            request.priority = in.readInt();
            return request;
        }

        @Override
        public LocationRequest[] newArray(int size) {
            return new LocationRequest[size];
        }
    };
}
