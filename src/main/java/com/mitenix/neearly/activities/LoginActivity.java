/*
 * Signs the user in either with email and password or through the Facebook SDK, and both routes
 * end the same way. Each sends the credentials plus the current Firebase push token to ApiClient.
 * On success the returned token is saved in AppPrefs, the activity finishes and checkLogin is
 * called with that token. The Facebook callback is registered in onCreate and fires only because
 * onActivityResult passes results to facebookCallbackManager. Links on the screen lead to the
 * register and password-reminder screens.
 */
package com.mitenix.neearly.activities;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.res.ResourcesCompat;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.firebase.iid.FirebaseInstanceId;
import com.mitenix.neearly.R;
import com.mitenix.neearly.api.ApiClient;
import com.mitenix.neearly.dto.FacebookLoginRequest;
import com.mitenix.neearly.dto.PushToken;
import com.mitenix.neearly.dto.SignupRequest;
import com.mitenix.neearly.dto.TokenResponse;
import com.mitenix.neearly.utils.AppPrefs;
import com.mitenix.neearly.utils.AppUtils;

import java.util.Arrays;

public class LoginActivity extends BaseActivity {

    TextInputLayout emailLayout;
    TextInputLayout passwordLayout;
    /**
     * Created in onCreate; onActivityResult forwards every result to it.
     */
    CallbackManager facebookCallbackManager;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The Facebook SDK delivers its login result through onActivityResult; without this
        // forwarding, the callback registered in onCreate would never run.
        if (facebookCallbackManager.onActivityResult(requestCode, resultCode, data)) {
            return;
        }
    }

    public void onClick(View v) {
        Intent nextActivity = null;
        switch (v.getId()) {
            // The reminder screen opens on top, so this activity stays on the back stack.
            case R.id.rememberTextView:
                nextActivity = new Intent(this, RememberActivity.class);
                startActivity(nextActivity);
                break;
            // There is no break here: needAccountLabel falls through to registerLabel, and the
            // null check keeps the intent already built. Both labels start RegisterActivity and
            // finish this activity.
            case R.id.needAccountLabel:
                nextActivity = new Intent(this, RegisterActivity.class);
            case R.id.registerLabel:
                if (nextActivity == null)
                    nextActivity = new Intent(this, RegisterActivity.class);
                startActivity(nextActivity);
                finish();
                break;
            case R.id.loginFBButton:
                // Asks for profile, email, birthday and gender read permissions; the outcome
                // arrives in the callback registered in onCreate.
                LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "email", "user_birthday", "user_gender"));
                break;
            case R.id.loginButton:
                // Old errors are cleared first, and the checks stop at the first failure: empty
                // email, then invalid email, then empty password, each shown on its own field.
                AppUtils.clearError(this, emailLayout);
                AppUtils.clearError(this, passwordLayout);
                String emailStr = emailLayout.getEditText().getText().toString();
                if (emailStr.length() == 0) {
                    AppUtils.showErrorRes(this, emailLayout, R.string.login_error_email_empty);
                    return;
                } else if (!AppUtils.isValidEmail(emailStr)) {
                    AppUtils.showErrorRes(this, emailLayout, R.string.login_error_email_invalid);
                    return;
                }
                String passStr = passwordLayout.getEditText().getText().toString();
                if (passStr.length() == 0) {
                    AppUtils.showErrorRes(this, passwordLayout, R.string.login_error_password_empty);
                    return;
                }
                // The loading state is turned off only on error; the success path finishes the
                // activity instead.
                showLoading(true);
                ApiClient.getInstance(this).login(new SignupRequest(emailStr, passStr, new PushToken(FirebaseInstanceId.getInstance().getToken())),
                        new ApiClient.ResponseCallback<TokenResponse>() {
                            @Override
                            public void onSuccess(TokenResponse tokenResponse) {
                                Log.i("NEEARLY", "Auth OK.");
                                (new AppPrefs(getApplicationContext())).saveToken(tokenResponse.token);
                                finish();
                                checkLogin(tokenResponse.token);
                            }
                        }, new ApiClient.ErrorCallback() {
                    @Override
                    public void onError(ApiClient.ErrorType type, int code, String message) {
                        showLoading(false);
                        Log.i("Neearly", "Login Error Response: " + type.toString() + " - " + message);
                        // Bad credentials are shown under the password field; any other error type
                        // becomes a long toast with the server message.
                        if (type == ApiClient.ErrorType.AUTH_FAILED) {
                            AppUtils.showErrorRes(LoginActivity.this, passwordLayout, R.string.login_error_invalid_creds);
                        } else {
                            Toast.makeText(LoginActivity.this, "ERROR: " + message, Toast.LENGTH_LONG).show();
                        }
                    }
                });
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // This must exist before any Facebook login starts, since the button handler and
        // onActivityResult both rely on it.
        facebookCallbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(facebookCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onCancel() {
                Toast.makeText(LoginActivity.this, R.string.login_error_fb_cancel, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onError(FacebookException error) {
                Toast.makeText(LoginActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
            }

            // Exchanges the SDK access token, together with the push token, for the app's own
            // token through loginWithFacebook. Errors here always go to a toast because no input
            // field applies.
            @Override
            public void onSuccess(LoginResult loginResult) {
                Log.d("Success", "Login FB ok");
                showLoading(true);
                ApiClient.getInstance(LoginActivity.this).loginWithFacebook(new FacebookLoginRequest(loginResult.getAccessToken().getToken(),
                                new PushToken(FirebaseInstanceId.getInstance().getToken())),
                        new ApiClient.ResponseCallback<TokenResponse>() {
                            @Override
                            public void onSuccess(TokenResponse tokenResponse) {
                                Log.i("NEEARLY", "Auth OK.");
                                (new AppPrefs(getApplicationContext())).saveToken(tokenResponse.token);
                                finish();
                                checkLogin(tokenResponse.token);
                            }
                        }, new ApiClient.ErrorCallback() {
                    @Override
                    public void onError(ApiClient.ErrorType type, int code, String message) {
                        showLoading(false);
                        Log.i("Neearly", "Login Error Response: " + type.toString() + " - " + message);
                        Toast.makeText(LoginActivity.this, "ERROR: " + message, Toast.LENGTH_LONG).show();
                    }
                });
            }
        });

        // Applies the mont_regular font to both input layouts.
        Typeface font = ResourcesCompat.getFont(this, R.font.mont_regular);
        emailLayout = (TextInputLayout) findViewById(R.id.emailEditText);
        passwordLayout = (TextInputLayout) findViewById(R.id.passwordEditText);
        emailLayout.setTypeface(font);
        passwordLayout.setTypeface(font);

    }
}
