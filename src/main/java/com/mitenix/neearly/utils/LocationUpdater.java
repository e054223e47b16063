/*
 * Keeps one process-wide LocationUpdater bound to the application context and gates
 * LocationTracker behind two checks: Google Play services must report SUCCESS and fine or coarse
 * location permission must be granted. getInstance starts tracking on every call where both checks
 * pass, while startLocationUpdates repeats the checks and can show the Play services error dialog.
 */
package com.mitenix.neearly.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public class LocationUpdater {
    private final LocationTracker tracker;
    private final Context context;

    private static LocationUpdater instance = null;

    private LocationUpdater(Context context) {
        this.context = context;
        this.tracker = new LocationTracker(this.context);
    }

    public static synchronized LocationUpdater getInstance(Context context) {
        // Holding the application context rather than an activity keeps the singleton from
        // retaining a finished screen.
        final Context appContext = context.getApplicationContext();

        if (instance == null) {
            instance = new LocationUpdater(appContext);
        }

        if (hasLocationPermission(appContext) && instance.getPlayServicesStatus() == ConnectionResult.SUCCESS) {
            instance.tracker.start();
        }

        return instance;
    }

    /* Lifecycle */

    private int getPlayServicesStatus() {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
    }

    private static boolean hasLocationPermission(Context context) {
        // Either permission is enough, so coarse-only access still counts as granted.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public void stopLocationUpdates() {
        tracker.stop();
    }

    /* Actions */

    public void startLocationUpdates(Activity activity) {
        final int playServicesStatus = getPlayServicesStatus();

        // Check if Play Services is available
        if (playServicesStatus != ConnectionResult.SUCCESS) {
            if (activity != null) {
                // 9000 is the request code under which the resolution result returns to the given
                // activity; with a null activity the method just returns.
                GoogleApiAvailability.getInstance().getErrorDialog(activity, playServicesStatus, 9000).show();
            }

            return;
        }

        // Check if permissions are fine
        if (hasLocationPermission(context)) {
            tracker.start();
        } else {
            Log.w("Neearly", "Location Permission has not been accepted or prompted.");
        }
    }
}
