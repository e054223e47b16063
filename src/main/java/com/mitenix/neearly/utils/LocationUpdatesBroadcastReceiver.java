/*
 * Receives location batches delivered by broadcast for actions containing ".PROCESS_LOC_UPDATES"
 * and uploads the newest fix the same way LocationService does. Each broadcast first makes sure
 * the shared ApiClient has an auth token, restored from AppPrefs when needed, and is skipped
 * entirely if there is none. It then extracts the LocationResult and passes the last location to
 * onNewLocation, which posts that fix on the EventBus after a successful upload or an HTTP 304
 * reply. No last-location state is kept between broadcasts.
 */
package com.mitenix.neearly.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.location.LocationResult;
import com.mitenix.neearly.api.ApiClient;
import com.mitenix.neearly.dto.EmptyDto;
import com.mitenix.neearly.dto.CredentialsRequest;

import java.net.HttpURLConnection;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class LocationUpdatesBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = LocationUpdatesBroadcastReceiver.class.getSimpleName();

    /**
     * Fetched lazily in onReceive, the first point where this receiver has a Context.
     */
    private ApiClient apiClient;

    private void broadcastLocation(Location location) {
        if (location != null) {
            EventBus.getDefault().post(location);
        }
        else {
            Log.i(TAG, "sendLocationBroadcast called with null location data");
        }
    }

    /**
     * A null location returns before any upload. A 304 reply posts the same fix, since that fix is
     * the only location this receiver knows.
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
                        broadcastLocation(location);
                    }
                }, new ApiClient.ErrorCallback() {
                    @Override
                    public void onError(ApiClient.ErrorType type, int status, String message) {
                        if (status == HttpURLConnection.HTTP_NOT_MODIFIED) {
                            Log.d("Neearly", "Update Location - Server already up-to-date");
                            broadcastLocation(location);
                        }
                        else {
                            Log.i("Neearly", "Update Location Error Response: " + type.toString() + " - " + status + " - " + message);
                        }
                    }
                }
        );
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (apiClient == null) {
            apiClient = ApiClient.getInstance(context);
        }

        if (!apiClient.hasAuthToken()) {
            AppPrefs prefs = new AppPrefs(context.getApplicationContext());
            String authToken = prefs.getToken();
            if (!TextUtils.isEmpty(authToken)) {
                apiClient.setAuthToken(authToken);
            }
            else {
                Log.i(TAG, "Skipping intent received... auth token is empty");
                return;
            }
        }

        if (intent != null) {
            Log.d("Neearly", "Received intent " + intent + ". Doing location update...");

            String action = intent.getAction();
            // Uses contains rather than equals, so an action such as
            // "<package>.PROCESS_LOC_UPDATES" matches whatever prefix it carries.
            if (action != null && action.contains(".PROCESS_LOC_UPDATES")) {
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    for (String key : extras.keySet()) {
                        Object o = extras.get(key);
                        Log.d(TAG, String.format("%s %s (%s)", key, o.toString(), o.getClass().getName()));
                    }
                }
                // extractResult returns null when the intent carries no LocationResult; that case
                // is only logged.
                LocationResult locationResult = LocationResult.extractResult(intent);
                if (locationResult != null) {
                    List<Location> locations = locationResult.getLocations();
                    Log.d(TAG, "Received locations: " + locations.toString());

                    if (!locations.isEmpty()) {
                        // Locations are ordered oldest first, so only the last one is uploaded.
                        // For example, with three fixes in a batch only the third is sent.
                        onNewLocation(locations.get(locations.size() - 1));
                    }
                }
                else {
                    Log.d(TAG, "Unable to extract location result from: " + intent.toString());
                }
            }

            else {
                Log.d(TAG, "Unhandled action: " + action);
            }
        }
    }
}
