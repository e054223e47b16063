// Stand-in for Google Play services' LocationCallback: receives the fixes asked for with
// FusedLocationProviderClient.requestLocationUpdates(request, callback, looper).
package com.google.android.gms.location;

public class LocationCallback {
    /** Called on the requested looper with each new fix (or batch of fixes). */
    public void onLocationResult(LocationResult result) {
    }
}
