/*
 * Handles a refresh of the Firebase instance token by storing the new token locally and then
 * sending it to the server through the shared ApiClient, but only when a session auth token is
 * available. The save comes before any network step, and the server call's outcome is only logged.
 * A failed upload is not retried here, so the server learns the token only on a later refresh or
 * through other code.
 */
package com.mitenix.neearly.firebase;

import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.mitenix.neearly.api.ApiClient;
import com.mitenix.neearly.dto.EmptyDto;
import com.mitenix.neearly.dto.PushToken;
import com.mitenix.neearly.utils.AppPrefs;

public class MyFireBaseIdService extends FirebaseInstanceIdService {
    public MyFireBaseIdService() {
    }

    @Override
    public void onTokenRefresh() {
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.v("Neearly", "Firebase refreshed token: " + refreshedToken);

        AppPrefs prefs = new AppPrefs(getApplicationContext());
        // Stored under "fbToken" before the auth check, so the newest token is kept on the device
        // even when there is no session to send it with.
        prefs.saveFbToken(refreshedToken);

        ApiClient api = ApiClient.getInstance(this);
        // Restores the saved auth token when the client has none; with no token at all the push
        // token stays local and is not sent.
        if (!api.hasAuthToken()) {
            String authToken = prefs.getToken();
            if (!TextUtils.isEmpty(authToken)) {
                api.setAuthToken(authToken);
            }
        }
        if (api.hasAuthToken()) {
            // Upload is asynchronous and fire-and-forget: success logs at debug level and any
            // error logs its type, HTTP status and message as a warning.
            api.sendPushToken(new PushToken(refreshedToken),
                    new ApiClient.ResponseCallback<EmptyDto>() {
                        @Override
                        public void onSuccess(EmptyDto response) {
                            Log.d("Neearly", "Push token updated successfully");
                        }
                    }, new ApiClient.ErrorCallback() {
                        @Override
                        public void onError(ApiClient.ErrorType type, int status, String message) {
                            Log.w("Neearly", "Error updating push token: code=" + type + " status=" + status + " message=" + message);
                        }
                    });
        }
    }
}
