// Stand-in for Google Play services' FusedLocationProviderClient: the "fused" provider here is the
// platform's own LocationManager, listened to on every enabled provider (GPS when none is).
package com.google.android.gms.location;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class FusedLocationProviderClient {
    /**
     * Listeners registered for each callback, shared by all clients of the process so a callback
     * can be removed through any client, as with the real service.
     */
    private static final Map<LocationCallback, List<LocationListener>> registrations =
            new HashMap<>();

    private final Context context;
    private final LocationManager locationManager;

    public FusedLocationProviderClient(Context context) {
        this.context = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
        this.locationManager =
                (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Delivers each new fix to the callback on the looper (the calling thread's when null).
     * Requesting again with the same callback replaces the earlier request.
     *
     * @throws SecurityException without a location permission
     */
    public void requestLocationUpdates(LocationRequest request, LocationCallback callback,
                                       Looper looper) {
        // This stub returns nothing, unlike the real client, which returns a Task that reports
        // failures.
        Objects.requireNonNull(request, "request");
        Objects.requireNonNull(callback, "callback");
        checkPermission();
        if (looper == null) {
            looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        }

        removeLocationUpdates(callback);
        List<LocationListener> listeners = new ArrayList<>();
        for (String provider : providers()) {
            LocationListener listener = new CallbackListener(callback);
            // This stub uses only the fastest interval as the minimum time and ignores priority
            // and max wait time, which the real client weighs.
            locationManager.requestLocationUpdates(provider, request.getFastestInterval(), 0f,
                    listener, looper);
            listeners.add(listener);
        }
        synchronized (registrations) {
            registrations.put(callback, listeners);
        }
    }

    /**
     * Sends the PendingIntent with each new fix; LocationResult.extractResult reads it back from
     * the delivered intent. Registering an equal PendingIntent again replaces the earlier request.
     *
     * @throws SecurityException without a location permission
     */
    public void requestLocationUpdates(LocationRequest request, PendingIntent callbackIntent) {
        Objects.requireNonNull(request, "request");
        Objects.requireNonNull(callbackIntent, "callbackIntent");
        checkPermission();

        locationManager.removeUpdates(callbackIntent);
        for (String provider : providers()) {
            locationManager.requestLocationUpdates(provider, request.getFastestInterval(), 0f,
                    callbackIntent);
        }
    }

    public void removeLocationUpdates(LocationCallback callback) {
        List<LocationListener> listeners;
        synchronized (registrations) {
            listeners = registrations.remove(callback);
        }
        if (listeners != null) {
            for (LocationListener listener : listeners) {
                locationManager.removeUpdates(listener);
            }
        }
    }

    public void removeLocationUpdates(PendingIntent callbackIntent) {
        locationManager.removeUpdates(callbackIntent);
    }

    private List<String> providers() {
        List<String> providers = new ArrayList<>();
        for (String provider : locationManager.getProviders(true)) {
            if (!LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                providers.add(provider);
            }
        }
        if (providers.isEmpty()) {
            providers.add(LocationManager.GPS_PROVIDER);
        }
        return providers;
    }

    private void checkPermission() {
        if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("Client must have ACCESS_FINE_LOCATION or "
                    + "ACCESS_COARSE_LOCATION permission to request location updates");
        }
    }

    /** Hands the platform's fixes to a LocationCallback as LocationResults. */
    private static final class CallbackListener implements LocationListener {
        private final LocationCallback callback;

        CallbackListener(LocationCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onLocationChanged(Location location) {
            callback.onLocationResult(LocationResult.create(List.of(location)));
        }

        @Override
        public void onLocationChanged(List<Location> locations) {
            if (!locations.isEmpty()) {
                callback.onLocationResult(LocationResult.create(locations));
            }
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    }
}
