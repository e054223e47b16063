// Stand-in for the Facebook SDK's LoginManager: a login here always completes, without a Facebook
// app or web page, with a fresh access token for the asked permissions; the registered callback
// hears onSuccess on the main looper.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.Collection;
import java.util.UUID;

public class LoginManager {
    private static LoginManager instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private FacebookCallback<LoginResult> callback;

    LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    /** The callback hears every later login; registering again replaces it. */
    public void registerCallback(CallbackManager callbackManager,
                                 FacebookCallback<LoginResult> callback) {
        if (callbackManager == null) {
            throw new FacebookException("Unexpected CallbackManager, please use the provided "
                    + "Factory.");
        }
        this.callback = callback;
    }

    /**
     * Logs in asking for the read permissions. Completes with a new token ("fb-" and a random
     * id).
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        if (activity == null) {
            throw new NullPointerException("activity must not be null");
        }
        final FacebookCallback<LoginResult> target = callback;
        // This stub succeeds with no login screen and no activity result, unlike the SDK, whose
        // outcome arrives through CallbackManager.onActivityResult.
        mainHandler.post(() -> {
            if (target != null) {
                AccessToken token = new AccessToken("fb-" + UUID.randomUUID());
                target.onSuccess(new LoginResult(token));
            }
        });
    }
}
