// Stand-in for Google Play services' LocationResult: one or more fixes, oldest first.
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class LocationResult {
    private final List<Location> locations;

    private LocationResult(List<Location> locations) {
        this.locations = Collections.unmodifiableList(new ArrayList<>(locations));
    }

    public static LocationResult create(List<Location> locations) {
        return new LocationResult(locations == null ? Collections.<Location>emptyList() : locations);
    }

    /**
     * Reads the fixes a PendingIntent registered with FusedLocationProviderClient delivers: the
     * platform's LocationManager puts them under KEY_LOCATIONS (a batch) and
     * KEY_LOCATION_CHANGED (the newest). Returns null when the intent holds no fix.
     */
    @SuppressWarnings("deprecation")
    public static LocationResult extractResult(Intent intent) {
        if (intent == null) {
            return null;
        }
        Parcelable[] batch = intent.getParcelableArrayExtra(LocationManager.KEY_LOCATIONS);
        if (batch != null && batch.length > 0) {
            List<Location> list = new ArrayList<>(batch.length);
            for (Parcelable p : batch) {
                if (p instanceof Location) {
                    list.add((Location) p);
                }
            }
            if (!list.isEmpty()) {
                return new LocationResult(list);
            }
        }
        Parcelable single = intent.getParcelableExtra(LocationManager.KEY_LOCATION_CHANGED);
        if (single instanceof Location) {
            return new LocationResult(Collections.singletonList((Location) single));
        }
        return null;
    }

    /** The newest fix, or null if there is none. */
    public Location getLastLocation() {
        return locations.isEmpty() ? null : locations.get(locations.size() - 1);
    }

    /** All fixes, oldest first. */
    public List<Location> getLocations() {
        return locations;
    }

    @Override
    public String toString() {
        return "LocationResult" + locations;
    }
}
