/*
 * Base for the app's screens: it locks portrait orientation, owns one loading dialog toggled
 * through showLoading, and carries the shared session flow. checkLogin checks a saved token
 * against the server, then routes to the user list or to picture upload. An auth failure there
 * falls into logout, which notifies the server; either way finishLogout stops the chat service and
 * location updates, clears the stored token and returns to login. loadingDialog is created in
 * onCreate, so the session methods must run only after super.onCreate.
 */
package com.mitenix.neearly.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;
import com.mitenix.neearly.Application;
import com.mitenix.neearly.api.ApiClient;
import com.mitenix.neearly.dto.EmptyDto;
import com.mitenix.neearly.dto.MeResponse;
import com.mitenix.neearly.dto.PushRequest;
import com.mitenix.neearly.dto.PushToken;
import com.mitenix.neearly.chat.XmppHandler;
import com.mitenix.neearly.utils.AppPrefs;
import com.mitenix.neearly.utils.LoadingDialog;
import com.mitenix.neearly.utils.LocationUpdater;

@SuppressLint("Registered")
public class BaseActivity extends AppCompatActivity {

    protected static final String TAG = "Neearly";

    /**
     * When true, the next showLoading call, whether it shows or hides, is swallowed and the flag
     * resets to false.
     */
    protected boolean hideNextLoading = false;
    /**
     * Consumed like hideNextLoading but checked after it, so with both set the next two
     * showLoading calls are skipped, one flag per call.
     */
    protected boolean hideNextLoadingOnce = false;
    LoadingDialog loadingDialog;

    /**
     * A null or empty token goes straight to login without a network call; otherwise the token is
     * installed on the shared ApiClient before getMe so the request carries it.
     */
    protected void checkLogin(final String savedToken) {
        if (TextUtils.isEmpty(savedToken)) {
            goToLogin();
        } else {
            ApiClient.getInstance(this).setAuthToken(savedToken);
            showLoading(true);
            ApiClient.getInstance(this).getMe(new ApiClient.ResponseCallback<MeResponse>() {
                @Override
                public void onSuccess(MeResponse me) {
                    // Stored app-wide before navigating so the next screen can read the current
                    // user; UsersActivity reads its coordinates from it.
                    Application.getInstance().setCurrentUser(me);

                    showLoading(false);
                    Log.d("NEEARLY", "Initial Check OK Response: " + me);

                    Intent intent;
                    // Users without an avatar go to picture upload instead, and only the avatar
                    // branch refreshes the push token.
                    if (me.hasAvatar) {
                        // Update the push token in the background, non-blocking
                        ApiClient.getInstance(BaseActivity.this).sendPushToken(new PushToken(FirebaseInstanceId.getInstance().getToken()),
                            new ApiClient.ResponseCallback<EmptyDto>() {
                                @Override
                                public void onSuccess(EmptyDto empty) {
                                    Log.d(TAG, "Push token updated successfully");
                                }
                            }, new ApiClient.ErrorCallback() {
                                @Override
                                public void onError(ApiClient.ErrorType error, int status, String msg) {
                                    Log.w(TAG, "Error updating push token: code=" + error + " status=" + status + " message=" + msg);
                                }
                            });
                        intent = new Intent(BaseActivity.this, UsersActivity.class);
                    } else {
                        intent = new Intent(BaseActivity.this, UploadProfilePicActivity.class);
                    }
                    // NEW_TASK with CLEAR_TASK drops this activity and everything beneath it, so
                    // back does not return to the check screen.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                }
            }, new ApiClient.ErrorCallback() {
                @Override
                public void onError(ApiClient.ErrorType error, int status, String msg) {
                    showLoading(false);
                    Log.i(TAG, "Initial Check Error Response: " + error.toString() + " - " + status + " - " + msg);
                    // Only an auth failure ends the session; any other error keeps the saved token
                    // and just shows the message.
                    if (error == ApiClient.ErrorType.AUTH_FAILED) {
                        logout();
                    } else {
                        Toast.makeText(BaseActivity.this, "ERROR: " + msg, Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

    public void showLoading(boolean show) {
        if (hideNextLoading) {
            hideNextLoading = false;
            return;
        }
        if (hideNextLoadingOnce) {
            hideNextLoadingOnce = false;
            return;
        }

        // Any exception from showing or dismissing, such as a callback arriving after the window
        // is gone, is printed and swallowed instead of crashing the screen.
        try {
            if (show) {
                // The isShowing checks make repeated show or hide requests harmless.
                if (!loadingDialog.isShowing()) {
                    loadingDialog.show();
                }
            } else if (loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void goToLogin() {
        // Clearing the in-memory token first means requests made after this point go out without
        // it.
        ApiClient.getInstance(this).setAuthToken(null);
        Intent intent = new Intent(this, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    protected void finishLogout() {
        // stopService reports whether a running service was stopped; the result is only logged.
        boolean success = stopService(new Intent(this, XmppHandler.class));
        Log.d(TAG, "Stopping chat service: " + success);

        LocationUpdater.getInstance(this).stopLocationUpdates();
        Log.d(TAG, "Stopping location updates: " + success);

        // With the saved token removed, the next checkLogin takes the empty-token path to login.
        new AppPrefs(getApplicationContext()).clearToken();
        showLoading(false);

        finish();
        goToLogin();
    }

    /**
     * Both the success and the error callback end in finishLogout, so the local session is torn
     * down even when the server call fails.
     */
    protected void logout() {
        showLoading(true);
        ApiClient.getInstance(this).logout(new PushRequest(new PushToken(FirebaseInstanceId.getInstance().getToken())),
            new ApiClient.ResponseCallback<EmptyDto>() {
                @Override
                public void onSuccess(EmptyDto response) {
                    Log.i(TAG, "Logout OK");
                    finishLogout();
                }
            }, new ApiClient.ErrorCallback() {
                @Override
                public void onError(ApiClient.ErrorType error, int status, String msg) {
                    Log.i(TAG, "Logout Error Response: " + error.toString() + " - " + msg);
                    finishLogout();
                }
            });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Must exist before any showLoading call; onDestroy dereferences it directly, so onCreate
        // must have run.
        loadingDialog = new LoadingDialog(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A dialog still showing is dismissed so it does not outlive the activity's window.
        if (loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }
}
