/*
 * Starts and stops periodic location updates for the app. On Android O and above it hands the
 * request to LocationService as a foreground service; below that it registers a broadcast
 * PendingIntent aimed at LocationUpdatesBroadcastReceiver with the fused location client. start
 * and stop just forward to the private pair, and stopping follows the same version branch as
 * starting so the matching registration is undone.
 */
package com.mitenix.neearly.utils;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.mitenix.neearly.ApiConfig;

/**
 * Keeps track of the device's location.
 */
final class LocationTracker {
    private final static String TAG = LocationTracker.class.getSimpleName();
    private final static String LOCATION_TASK = LocationTracker.class.getCanonicalName() + ".location_task";

    private final Context context;
    private final FirebaseJobDispatcher jobDispatcher;

    private FusedLocationProviderClient fusedLocationClient;

    LocationTracker(Context context) {
        this.context = context;
        this.fusedLocationClient = LocationServices.getFusedLocationProviderClient(context);
        this.jobDispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));
    }

    @SuppressWarnings("MissingPermission")
    private void startLocationUpdates() {
        LocationRequest locationRequest = new LocationRequest();
        // 300 * 1000L is 300,000 ms, so updates are asked for about every five minutes; the
        // fastest interval uses the same value so other apps' requests do not deliver them sooner.
        locationRequest.setInterval(300 * 1000L);

        // The batching delay comes from ApiConfig.timeoutMillis, so changing that timeout also
        // changes how long updates may be held before delivery.
        locationRequest.setMaxWaitTime(ApiConfig.timeoutMillis);
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        locationRequest.setFastestInterval(300 * 1000L);

        try {
            Log.i(TAG, "Starting location updates");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Log.d(TAG, "Android Oreo or higher detected. Starting foreground service...");
                Intent intent = new Intent(context.getApplicationContext(), LocationService.class);
                // LocationRequest is Parcelable, so the whole request travels to the service
                // inside the intent.
                intent.putExtra("locationRequest", locationRequest);
                context.startForegroundService(intent);
            } else {
                this.fusedLocationClient.requestLocationUpdates(locationRequest, getPendingIntent());
            }
        } catch (SecurityException e) {
            Log.e(TAG, "Could not start location updates");
        }
    }

    private PendingIntent getPendingIntent() {
        Intent intent = new Intent(context, LocationUpdatesBroadcastReceiver.class);
        intent.setAction(".PROCESS_LOC_UPDATES");
        // Request code 0, the same action and FLAG_UPDATE_CURRENT make each call return a
        // PendingIntent equal to the registered one, which is what lets removeLocationUpdates in
        // stopLocationUpdates find and cancel it.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private void stopLocationUpdates() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Log.d(TAG, "Android Oreo or higher detected. Stopping foreground service...");
                context.stopService(new Intent(context.getApplicationContext(), LocationService.class));
            } else {
                if (this.fusedLocationClient != null) {
                    this.fusedLocationClient.removeLocationUpdates(getPendingIntent());
                }
            }
            Log.d(TAG, "Stopped location updates");
        } catch (SecurityException e) {
            Log.e(TAG, "Lost location permission. Could not remove updates. " + e);
        }
    }

    /* Actions */

    /**
     * Starts listening for location updates.
     */
    void start() {
        startLocationUpdates();
    }

    /**
     * Stops listening for location updates.
     */
    void stop() {
        stopLocationUpdates();
    }
}
