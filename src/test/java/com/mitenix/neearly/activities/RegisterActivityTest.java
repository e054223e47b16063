/*
 * Robolectric tests drive RegisterActivity through its form fields and register button, then check
 * the error text on each TextInputLayout, the legal-error view, the saved token, the app's current
 * user and the next started activity. The helpers field, set, enter and expect all work on the
 * shared reg field, so each test must build the activity into it before calling them.
 * Server-backed cases wait with idleUntil, because the register request answers asynchronously.
 */
package com.mitenix.neearly.activities;

import android.support.design.widget.TextInputLayout;
import android.view.View;

import com.mitenix.neearly.Harness;
import com.mitenix.neearly.R;
import com.mitenix.neearly.utils.AppPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.mitenix.neearly.activities.LoginActivityTest.error;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Register. */
@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest extends Harness {

    /**
     * Activity under test, read by every helper; each test rebuilds it, and the label test
     * rebuilds it once per label.
     */
    private RegisterActivity reg;

    private TextInputLayout field(int id) {
        return reg.findViewById(id);
    }

    /**
     * Writes into the EditText inside the TextInputLayout, since the layout itself holds no text.
     */
    private void set(int id, String text) {
        field(id).getEditText().setText(text);
    }

    private void enter() {
        reg.findViewById(R.id.registerButton).performClick();
    }

    /** Clicks register with one field changed and checks the error shown on the given field. */
    private void expect(int field, String text, int errorField, int error) {
        set(field, text);
        // The form keeps all earlier values, so a chain of expect calls walks the validation
        // order: fixing one field lets the next failing check show its error.
        enter();
        assertEquals(reg.getString(error), error(field(errorField)));
    }

    /** A valid form registers, saves the token and runs the login check. */
    @Test
    public void registerSavesTokenAndOpensNextScreen() {
        // setup() runs create, start and resume, so the views exist before the fields are filled.
        reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        // A fresh address, so the server does not answer that the account already exists.
        String email = newEmail("zoe");
        set(R.id.nameEditText, "Zoe");
        set(R.id.emailEditText, email);
        set(R.id.passwordEditText, "secret");
        set(R.id.confirmEditText, "secret");
        set(R.id.ageEditText, "33");
        // Without the legal box checked, the click only shows legalError and sends nothing, as the
        // next test shows.
        reg.legalCheckBox.setChecked(true);
        enter();
        // peekNextStartedActivity leaves the entry in place, so getNextStartedActivity below still
        // returns it.
        idleUntil("next screen", () -> shadowOf(reg).peekNextStartedActivity() != null);
        assertEquals(UploadProfilePicActivity.class.getName(),
                shadowOf(reg).getNextStartedActivity().getComponent().getClassName());
        assertFalse(new AppPrefs(app).getToken().isEmpty());
        assertEquals("Zoe", app.getCurrentUser().name);
        assertEquals(email, app.getCurrentUser().email);
        assertEquals(33, app.getCurrentUser().age);
        // No gender is entered on the form, yet the saved user has 'M'.
        assertEquals('M', app.getCurrentUser().gender);
    }

    /** Each check in screen order, the written-back age, the legal box, then 409. */
    @Test
    public void validationsInOrderThenExistingEmail() {
        reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        String email = newEmail("taken");
        // Creates the account in advance, so the fully valid submit at the end gets the
        // existing-account error.
        register("Old", email, "secret", 'F', 30);
        expect(R.id.nameEditText, "", R.id.nameEditText, R.string.register_error_name_empty);
        expect(R.id.nameEditText, "Zoe", R.id.emailEditText, R.string.login_error_email_empty);
        // Once the name passes, its earlier error is cleared while the email error is shown.
        assertNull(error(field(R.id.nameEditText)));
        expect(R.id.emailEditText, "bad@", R.id.emailEditText, R.string.login_error_email_invalid);
        expect(R.id.emailEditText, email, R.id.passwordEditText, R.string.login_error_password_empty);
        // An empty confirmation reuses the empty-password message, shown on the confirm field.
        expect(R.id.passwordEditText, "secret", R.id.confirmEditText, R.string.login_error_password_empty);
        expect(R.id.confirmEditText, "other", R.id.confirmEditText, R.string.register_error_password_notmatch);
        expect(R.id.confirmEditText, "secret", R.id.ageEditText, R.string.register_error_age_empty);
        expect(R.id.ageEditText, "abc", R.id.ageEditText, R.string.register_error_age_bad);
        // Text that is not a number is written back into the field as "0" before being rejected.
        assertEquals("0", field(R.id.ageEditText).getEditText().getText().toString());
        // 17 and 101 both fail and 100 passes.
        expect(R.id.ageEditText, "17", R.id.ageEditText, R.string.register_error_age_bad);
        expect(R.id.ageEditText, "101", R.id.ageEditText, R.string.register_error_age_bad);
        set(R.id.ageEditText, "100");
        enter();
        assertNull(error(field(R.id.ageEditText)));
        // With every field valid, only the unchecked legal box stops the request.
        assertEquals(View.VISIBLE, reg.findViewById(R.id.legalError).getVisibility());

        reg.legalCheckBox.setChecked(true);
        enter();
        assertEquals(View.GONE, reg.findViewById(R.id.legalError).getVisibility());
        String exists = reg.getString(R.string.register_error_username_exists);
        // The existing-account error comes back from the server, so the test waits for it on the
        // email field.
        idleUntil("exists error", () -> exists.equals(error(field(R.id.emailEditText))));
        // A rejected registration leaves no token saved.
        assertTrue(new AppPrefs(app).getToken().isEmpty());
    }

    /** Both login labels open Login and close this screen. */
    @Test
    public void loginLabelsOpenLoginAndFinish() {
        // A new activity is built per label, because the first click finishes the activity it was
        // made on.
        for (int label : new int[]{R.id.enterLabel, R.id.haveAccountLabel}) {
            reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
            reg.findViewById(label).performClick();
            assertEquals(LoginActivity.class.getName(),
                    shadowOf(reg).getNextStartedActivity().getComponent().getClassName());
            assertTrue(reg.isFinishing());
        }
    }
}
