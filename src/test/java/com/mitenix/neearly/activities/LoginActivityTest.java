/*
 * Tests LoginActivity's email and Facebook sign-in. Errors are read from its emailLayout and
 * passwordLayout, and the started screen from the Robolectric shadow. submit builds a new activity
 * for each attempt and stores it in login, which nextScreen and the assertions then read, so
 * submit, or an explicit build, must come first. Accounts are created on the server through
 * Harness.register with fresh addresses from newEmail.
 */
package com.mitenix.neearly.activities;

import android.content.Intent;
import android.support.design.widget.TextInputLayout;

import com.mitenix.neearly.Harness;
import com.mitenix.neearly.R;
import com.mitenix.neearly.utils.AppPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Email and Facebook login. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends Harness {

    private LoginActivity login;

    /**
     * A fresh activity per attempt keeps errors from an earlier attempt from carrying over.
     */
    private void submit(String email, String password) {
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.emailLayout.getEditText().setText(email);
        login.passwordLayout.getEditText().setText(password);
        login.findViewById(R.id.loginButton).performClick();
    }

    /**
     * Gives null when the layout shows no error, so assertNull can check that a field is clear.
     */
    static String error(TextInputLayout layout) {
        return layout.getError() == null ? null : layout.getError().toString();
    }

    /**
     * Peeks while waiting so nothing is consumed, then takes the intent with
     * getNextStartedActivity.
     */
    private String nextScreen() {
        idleUntil("next screen", () -> shadowOf(login).peekNextStartedActivity() != null);
        return shadowOf(login).getNextStartedActivity().getComponent().getClassName();
    }

    /** A good login saves the token and runs the login check. */
    @Test
    public void emailLoginSavesTokenAndOpensNextScreen() {
        String email = newEmail("eve");
        String token = register("Eve", email, "secret", 'F', 25);
        submit(email, "secret");
        // For this freshly registered account, a successful login leads to
        // UploadProfilePicActivity.
        assertEquals(UploadProfilePicActivity.class.getName(), nextScreen());
        assertEquals(token, new AppPrefs(app).getToken());
        assertEquals(email, app.getCurrentUser().email);
        assertTrue(login.isFinishing());
    }

    /** Field checks in order, then wrong credentials under the password. */
    @Test
    public void emailLoginErrors() {
        // Checks run in order: empty email, then invalid email, and only once the email passes,
        // the empty password. The email error is cleared at that point.
        submit("", "");
        assertEquals(app.getString(R.string.login_error_email_empty), error(login.emailLayout));
        submit("not-an-email", "");
        assertEquals(app.getString(R.string.login_error_email_invalid), error(login.emailLayout));
        submit("x@mail.example", "");
        assertNull(error(login.emailLayout));
        assertEquals(app.getString(R.string.login_error_password_empty), error(login.passwordLayout));

        String email = newEmail("kim");
        register("Kim", email, "secret", 'F', 25);
        submit(email, "wrong");
        String creds = app.getString(R.string.login_error_invalid_creds);
        // Wrong credentials are reported by the server, so the error arrives asynchronously under
        // the password field.
        idleUntil("credentials error", () -> creds.equals(error(login.passwordLayout)));
        // A failed login saves no token, leaving the stored token empty.
        assertTrue(new AppPrefs(app).getToken().isEmpty());
        assertFalse(login.isFinishing());
    }

    /** The Facebook button exchanges the Facebook token for an app token. */
    @Test
    public void facebookLoginSavesTokenAndOpensNextScreen() {
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.loginFBButton).performClick();
        // The test setup gives the Facebook login an address ending in "@facebook.example", which
        // then becomes the current user's email.
        assertEquals(UploadProfilePicActivity.class.getName(), nextScreen());
        assertFalse(new AppPrefs(app).getToken().isEmpty());
        assertTrue(app.getCurrentUser().email.endsWith("@facebook.example"));
    }

    /** Activity results reach the Facebook callback manager. */
    @Test
    public void activityResultsGoToFacebook() {
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        AtomicInteger seen = new AtomicInteger();
        // Replaces the callback manager with a recorder that keeps the request code it receives.
        login.facebookCallbackManager = (requestCode, resultCode, data) -> {
            seen.set(requestCode);
            return true;
        };
        // -1 is Activity.RESULT_OK. The request code must reach the callback manager unchanged.
        login.onActivityResult(64206, -1, new Intent());
        assertEquals(64206, seen.get());
    }
}
