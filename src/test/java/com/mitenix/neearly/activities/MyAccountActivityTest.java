/*
 * Tests MyAccountActivity: saving edits to the server, field validation order, a refused email,
 * the avatar slots with permissions and upload, and account deletion. open registers and signs in
 * a fresh user and keeps its token in token, which the deletion test reuses after logout.
 * saveExpecting presses Save and checks every layout in FIELDS, so exactly one field, or none, may
 * show an error. Server state is checked through the Harness helpers me, watchRequests and api.
 */
package com.mitenix.neearly.activities;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.widget.ImageView;

import com.mitenix.neearly.Harness;
import com.mitenix.neearly.R;
import com.mitenix.neearly.api.ApiClient;
import com.mitenix.neearly.dto.MeResponse;
import com.mitenix.neearly.dto.ProfilePics;
import com.mitenix.neearly.utils.AppPrefs;
import com.mitenix.neearly.utils.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** My account. */
@RunWith(RobolectricTestRunner.class)
public class MyAccountActivityTest extends Harness {

    /**
     * Every layout that saveExpecting checks on each save.
     */
    private static final int[] FIELDS = {R.id.nameEditText, R.id.emailEditText, R.id.passwordEditText,
            R.id.confirmEditText, R.id.ageEditText};

    private String token;

    /**
     * The email is derived from the lower-cased name, and the age is always 30, which the age
     * assertions rely on.
     */
    private MyAccountActivity open(String name, char gender) {
        token = register(name, newEmail(name.toLowerCase()), "secret", gender, 30);
        signIn(token);
        return Robolectric.buildActivity(MyAccountActivity.class).setup().get();
    }

    private static TextInputLayout field(Activity screen, int id) {
        return screen.findViewById(id);
    }

    private static String text(Activity screen, int id) {
        return field(screen, id).getEditText().getText().toString();
    }

    private static void type(Activity screen, int id, String text) {
        field(screen, id).getEditText().setText(text);
    }

    /** Clicks save; only the given field (none for 0) then shows an error, the given message. */
    private static void saveExpecting(Activity screen, int id, int message) {
        screen.findViewById(R.id.saveButton).performClick();
        // Android resource ids are never 0, so passing 0 as id requires every field to be free of
        // errors.
        for (int f : FIELDS) {
            CharSequence error = field(screen, f).getError();
            assertEquals(f == id ? screen.getString(message) : null, error == null ? null : error.toString());
        }
    }

    @Test
    public void savedChangeReachesServerAndCurrentUser() {
        MyAccountActivity screen = open("Kim", 'F');
        assertEquals("Kim", text(screen, R.id.nameEditText));
        assertEquals(app.getCurrentUser().email, text(screen, R.id.emailEditText));
        assertEquals("30", text(screen, R.id.ageEditText));
        type(screen, R.id.nameEditText, "Kimberly");
        type(screen, R.id.ageEditText, "31");
        // Passing validation sends the update. The toast confirms the server accepted it, after
        // which me() shows the new values.
        saveExpecting(screen, 0, 0);
        idleUntil("toast", () -> ShadowToast.getLatestToast() != null);
        assertEquals(screen.getString(R.string.myaccount_message_updated), ShadowToast.getTextOfLatestToast());
        MeResponse me = me();
        assertEquals("Kimberly", me.name);
        assertEquals(31, me.age);
        assertEquals("Kimberly", app.getCurrentUser().name);
    }

    @Test
    public void validationsInOrderAndNoChangeSendsNothing() throws Exception {
        MyAccountActivity screen = open("Lea", 'F');
        String email = text(screen, R.id.emailEditText);
        List<String> requests = watchRequests();
        type(screen, R.id.nameEditText, "");
        type(screen, R.id.emailEditText, "");
        type(screen, R.id.passwordEditText, "pw");
        type(screen, R.id.ageEditText, "");
        // With name, email and age all empty, only the name is flagged, so the name is checked
        // first.
        saveExpecting(screen, R.id.nameEditText, R.string.register_error_name_empty);
        type(screen, R.id.nameEditText, "Lea");
        saveExpecting(screen, R.id.emailEditText, R.string.login_error_email_empty);
        type(screen, R.id.emailEditText, "lea.example");
        saveExpecting(screen, R.id.emailEditText, R.string.login_error_email_invalid);
        type(screen, R.id.emailEditText, email);
        // A password with an empty confirmation puts the "password empty" message on the confirm
        // field.
        saveExpecting(screen, R.id.confirmEditText, R.string.login_error_password_empty);
        type(screen, R.id.confirmEditText, "px");
        saveExpecting(screen, R.id.confirmEditText, R.string.register_error_password_notmatch);
        type(screen, R.id.passwordEditText, "");
        // Once the password is cleared, the leftover confirm text "px" draws no error, and the
        // empty age is next.
        saveExpecting(screen, R.id.ageEditText, R.string.register_error_age_empty);
        type(screen, R.id.ageEditText, "200");
        saveExpecting(screen, R.id.ageEditText, R.string.register_error_age_bad);
        // A rejected age of 200 is replaced by "0" in the field.
        assertEquals("0", text(screen, R.id.ageEditText));
        type(screen, R.id.ageEditText, "17");
        // 17 is also refused with the same message, so the age has a lower bound as well as an
        // upper one.
        saveExpecting(screen, R.id.ageEditText, R.string.register_error_age_bad);
        type(screen, R.id.ageEditText, "30");
        saveExpecting(screen, 0, 0);
        // The final values equal the stored ones, so a valid save sends no "PUT account/me".
        assertFalse(requests.contains("PUT account/me"));
    }

    @Test
    public void emailOfAnotherAccountIsRefused() {
        String taken = newEmail("taken");
        register("Other", taken, "secret", 'M', 40);
        MyAccountActivity screen = open("Max", 'M');
        type(screen, R.id.emailEditText, taken);
        // The address is well formed, so no field error appears at once. The server's conflict
        // answer later sets the email error.
        saveExpecting(screen, 0, 0);
        idleUntil("409", () -> field(screen, R.id.emailEditText).getError() != null);
        assertEquals(screen.getString(R.string.register_error_username_exists),
                field(screen, R.id.emailEditText).getError().toString());
        // After the refusal, the current user keeps their own email.
        assertFalse(taken.equals(app.getCurrentUser().email));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the picked picture is decoded into its slot's view
    public void avatarSlotsLoadAndAPickedSlotUploads() throws Exception {
        signIn(register("Zoe", newEmail("zoe"), "secret", 'F', 22));
        // Only slot 1 gets a picture, so it loads as a bitmap while slot 4 falls back to the
        // female default avatar.
        upload(1);
        MyAccountActivity screen = Robolectric.buildActivity(MyAccountActivity.class).setup().get();
        ImageView first = screen.findViewById(R.id.myAccountAvatar1);
        ImageView fourth = screen.findViewById(R.id.myAccountAvatar4);
        idleUntil("slots", () -> first.getDrawable() instanceof BitmapDrawable && fourth.getDrawable() != null);
        assertEquals(R.drawable.avatar_girl_squared, shadowOf(fourth.getDrawable()).getCreatedFromResId());

        // Without permissions, a click opens no dialog and requests permissions instead, with
        // CAMERA as the second one.
        fourth.performClick();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(Manifest.permission.CAMERA, shadowOf(screen).getLastRequestedPermission().requestedPermissions[1]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        fourth.performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        shadowOf(screen).clearNextStartedActivities();
        // A result for request code 1 without data starts no crop activity.
        screen.onActivityResult(1, Activity.RESULT_OK, new Intent()); // a pick without a picture
        assertNull(shadowOf(screen).getNextStartedActivity());

        List<String> requests = watchRequests();
        new File(app.getCacheDir(), "camera").mkdirs();
        // A green 48 px picture in the app's camera cache directory stands for the cropped result.
        File crop = pictureFile("camera/tmp_avatar.jpg", Color.GREEN, 48);
        // Request code 2 delivers the crop for the clicked slot 4, which starts the gallery upload
        // watched below.
        screen.onActivityResult(2, Activity.RESULT_OK, new Intent().setData(AppUtils.getFileUri(app, crop)));
        idleUntil("upload", () -> requests.contains("done PUT account/gallery/4"));
        AtomicReference<ProfilePics> pics = new AtomicReference<>();
        api().getUserGallery(app.getCurrentUser().email, pics::set, (type, code, message) -> fail(message));
        idleUntil("gallery", () -> pics.get() != null);
        // The server gallery now holds a picture whose path ends in "/4".
        assertTrue(pics.get().pics.stream().anyMatch(path -> path.endsWith("/4")));
    }

    @Test
    public void confirmedDeleteRemovesAccountAndLogsOut() {
        MyAccountActivity screen = open("Del", 'M');
        screen.findViewById(R.id.deleteAccountButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil("next screen", () -> shadowOf(screen).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(new AppPrefs(app).getToken().isEmpty());
        AtomicReference<ApiClient.ErrorType> error = new AtomicReference<>();
        // The token saved by open is tried again, and the server must now answer AUTH_FAILED.
        api().setAuthToken(token);
        api().getMe(me -> fail("account still there"), (type, code, message) -> error.set(type));
        idleUntil("me", () -> error.get() != null);
        assertEquals(ApiClient.ErrorType.AUTH_FAILED, error.get());
    }
}
