/*
 * Robolectric tests check RememberActivity's password reminder. send builds a new activity, types
 * the email, clicks send and returns the inline error; toast waits for the server's reply, which
 * is shown as a toast. Local validation errors appear at once, while server answers arrive
 * asynchronously.
 */
package com.mitenix.neearly.activities;

import com.mitenix.neearly.Harness;
import com.mitenix.neearly.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static com.mitenix.neearly.activities.LoginActivityTest.error;
import static org.junit.Assert.assertEquals;

/** Password reminder. */
@RunWith(RobolectricTestRunner.class)
public class RememberActivityTest extends Harness {

    private RememberActivity remember;

    private String send(String email) {
        remember = Robolectric.buildActivity(RememberActivity.class).setup().get();
        remember.emailInput.getEditText().setText(email);
        remember.findViewById(R.id.sendEmailButton).performClick();
        // The error is read right after the click, so only checks made before any request can show
        // up here.
        return error(remember.emailInput);
    }

    private String toast() {
        // The reply arrives asynchronously, so the looper is run until ShadowToast has recorded a
        // toast.
        idleUntil("toast", () -> ShadowToast.getLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    /** A known account is told OK. */
    @Test
    public void knownAccountGetsOk() {
        String email = newEmail("ida");
        register("Ida", email, "secret", 'F', 50);
        send(email);
        assertEquals("OK", toast());
    }

    /** Empty and invalid emails stay local; an unknown account shows the server's error. */
    @Test
    public void badEmailsAndUnknownAccount() {
        assertEquals(app.getString(R.string.login_error_email_empty), send(""));
        assertEquals(app.getString(R.string.login_error_email_invalid), send("ida@"));
        String email = newEmail("nobody");
        send(email);
        // The unknown-account text is expected exactly as shown, with the address appended.
        assertEquals("ERROR: Unknown user: " + email, toast());
    }
}
