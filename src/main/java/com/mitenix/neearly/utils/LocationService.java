/*
 * Foreground service that requests fused location updates and uploads each new fix through the
 * shared ApiClient. onStartCommand does its setup once per instance: it makes sure an auth token
 * is loaded, then registers the callback built in onCreate with the LocationRequest passed in the
 * start intent. Each fix reaches onNewLocation, which uploads it; on success or an HTTP 304 reply
 * it records the time and posts a location on the EventBus. onDestroy removes the callback before
 * the service goes away.
 */
package com.mitenix.neearly.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.mitenix.neearly.R;
import com.mitenix.neearly.activities.SplashActivity;
import com.mitenix.neearly.api.ApiClient;
import com.mitenix.neearly.dto.EmptyDto;
import com.mitenix.neearly.dto.CredentialsRequest;

import java.net.HttpURLConnection;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.EventBus;

public class LocationService extends Service {
    private static final String TAG = LocationService.class.getSimpleName();

    private ApiClient apiClient;
    private FusedLocationProviderClient locationClient;
    private LocationCallback locationCallback;
    /**
     * getAndSet reads and sets the flag in one atomic step, so only the first onStartCommand of
     * this instance registers for updates.
     */
    private AtomicBoolean started = new AtomicBoolean(false);

    /**
     * Both fields are written only from the upload callbacks: lastLocation holds the last fix the
     * server accepted, and lastUpdate holds the time of the last accepted or already-current
     * upload.
     */
    protected Location lastLocation;
    protected Date lastUpdate;

    public LocationService() {
    }

    /**
     * Posts the Location object itself on the default EventBus, so subscribers registered for
     * Location receive it; a null location is only logged.
     */
    private void broadcastLocation(Location location) {
        if (location != null) {
            EventBus.getDefault().post(location);
        }
        else {
            Log.i(TAG, "sendLocationBroadcast called with null location data");
        }
    }

    /**
     * SecurityException is caught so a revoked location permission cannot crash shutdown.
     */
    protected void stopLocationUpdates() {
        try {
            if (locationClient != null) locationClient.removeLocationUpdates(locationCallback);

            Log.d(TAG, "Stopped location updates");
        }
        catch (SecurityException unlikely) {
            Log.e(TAG, "Lost location permission. Could not remove updates. " + unlikely);
        }
    }

    /**
     * A null fix is dropped before any network call. On a 304 reply lastLocation is not replaced,
     * so the previously accepted fix is posted; before any success that fix is null, and
     * broadcastLocation then only logs.
     */
    public void onNewLocation(final Location location) {
        if (location == null) {
            Log.d(TAG, "onNewLocation - received null location!, returning");
            return;
        }

        Log.d(TAG, "onNewLocation " + location.toString());

        apiClient.sendLocation(new CredentialsRequest(location),
                new ApiClient.ResponseCallback<EmptyDto>() {
                    @Override
                    public void onSuccess(EmptyDto response) {
                        lastLocation = location;
                        lastUpdate = new Date();
                        broadcastLocation(lastLocation);
                    }
                }, new ApiClient.ErrorCallback() {
                    @Override
                    public void onError(ApiClient.ErrorType type, int status, String message) {
                        if (status == HttpURLConnection.HTTP_NOT_MODIFIED) {
                            Log.d("Neearly", "Update Location - Server already up-to-date");
                            lastUpdate = new Date();
                            broadcastLocation(lastLocation);
                        }
                        else {
                            Log.i("Neearly", "Update Location Error Response: " + type.toString() + " - " + status + " - " + message);
                        }
                    }
                }
        );
    }

    /**
     * Looper.myLooper() returns the calling thread's looper. This is called from onStartCommand on
     * the main thread, so location callbacks are delivered there.
     */
    protected void requestLocationUpdates(LocationRequest request) {
        try {
            locationClient.requestLocationUpdates(request, locationCallback, Looper.myLooper());
            Log.d(TAG, "Requested location updates");
        }
        catch (SecurityException unlikely) {
            Log.e(TAG, "Error requesting location updates: " + unlikely.getMessage());
        }
    }

    /**
     * Returning null means clients cannot bind; the service is used only through start requests.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        apiClient = ApiClient.getInstance(this);
        locationClient = LocationServices.getFusedLocationProviderClient(this);

        // Only the newest location in each batch is passed on, so earlier fixes in the same result
        // are never uploaded.
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);

                onNewLocation(locationResult.getLastLocation());
            }
        };
        lastUpdate = null;

        // From API 26 a started service must enter the foreground promptly, which needs a
        // notification channel and a notification. Creating a channel whose id already exists
        // makes no new channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "neearly_location";
            String name = "Neearly Location Service";

            NotificationChannel chan = new NotificationChannel(channelId,
                    name, NotificationManager.IMPORTANCE_DEFAULT);

            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            notificationManager.createNotificationChannel(chan);

            Intent notificationIntent = new Intent(this, SplashActivity.class);
            // Tapping the notification opens SplashActivity; request code 0 and flags 0 are passed
            // to PendingIntent.getActivity.
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    getApplicationContext(), 0, notificationIntent, 0);
            Notification notification = new NotificationCompat.Builder(this, channelId)
                    .setContentIntent(pendingIntent)
                    .setContentTitle("Neearly")
                    .setContentText("Sesión activa")
                    .setSmallIcon(R.drawable.neearly_push)
                    .build();

            // The id passed to startForeground must not be 0; 1 identifies this service's ongoing
            // notification.
            startForeground(1, notification);
        }

        Log.d(TAG, "onCreate");
    }

    @Override
    public void onDestroy() {
        // Updates are removed first so no location callback arrives after the service is gone.
        stopLocationUpdates();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Passing true also removes the foreground notification.
            stopForeground(true);
        }

        Log.d(TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        Log.d(TAG, "onStartCommand: intent=" + intent + " flags=" + flags +
                " startId=" + startId + " started=" + started.toString());

        // A repeated start of an already running service does nothing more; updates were requested
        // by the first start, and the restart after a kill stays as that start asked.
        if (started.getAndSet(true)) {
            return START_REDELIVER_INTENT;
        }

        // apiClient is assigned in onCreate. When it is null, or when no auth token can be found,
        // the service stops itself and returns START_NOT_STICKY so the system does not restart it.
        if (apiClient != null) {
            if (!apiClient.hasAuthToken()) {
                AppPrefs prefs = new AppPrefs(getApplicationContext());
                String authToken = prefs.getToken();
                if (!TextUtils.isEmpty(authToken)) {
                    apiClient.setAuthToken(authToken);
                }
                else {
                    Log.i(TAG, "Stopping service... auth token is empty");
                    stopSelf();
                    return START_NOT_STICKY;
                }
            }

            // The caller must pass the request in the "locationRequest" extra. A restart after a
            // kill redelivers that intent, and started is reset with the new instance, so that
            // restart reaches this line with the request.
            LocationRequest locationRequest =
                    intent.getParcelableExtra("locationRequest");

            requestLocationUpdates(locationRequest);
        }
        else {
            Log.i(TAG, "Stopping service... mApiHandler is null!");
            stopSelf();
            return START_NOT_STICKY;
        }

        // The system recreates the service with the same intent if it kills the process.
        return START_REDELIVER_INTENT;
    }
}
