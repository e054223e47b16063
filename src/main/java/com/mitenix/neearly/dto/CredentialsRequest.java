package com.mitenix.neearly.dto;

import android.location.Location;

/**
 * Location update body: the coordinates of one fix.
 */
public class CredentialsRequest {

    public double lat;
    public double lng;

    /**
     * The two doubles are copied now; later changes to the Location are not seen here.
     */
    public CredentialsRequest(Location location) {
        this.lat = location.getLatitude();
        this.lng = location.getLongitude();
    }
}
