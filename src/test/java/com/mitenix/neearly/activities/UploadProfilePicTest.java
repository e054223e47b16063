/*
 * Robolectric tests drive UploadProfilePicActivity: choose a source from the dialog, deliver the
 * picker or camera result, run the crop screen, and press next. open builds the activity and its
 * shadow into shared fields, chooseSource clicks the button, picks a dialog item and returns the
 * intent started for a result, and nextScreen consumes the next started activity. Request codes
 * tie the steps together: 0 for camera, 1 for gallery, 2 for crop. Results are fed back through
 * ShadowActivity.receiveResult, or by calling onActivityResult and onRequestPermissionsResult
 * directly. Native graphics mode is set on the class.
 */
package com.mitenix.neearly.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;

import com.mitenix.neearly.Harness;
import com.mitenix.neearly.R;
import com.mitenix.neearly.dto.MeResponse;
import com.mitenix.neearly.dto.ProfileDraft;
import com.mitenix.neearly.utils.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** First profile picture. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UploadProfilePicTest extends Harness {

    /**
     * Both permissions must be granted for the source dialog to appear; otherwise the click
     * requests them with request code 1.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};

    /**
     * Set by open(); the helpers read these fields, so open() must run first.
     */
    private UploadProfilePicActivity activity;
    private ShadowActivity shadow;

    private void open() {
        activity = Robolectric.buildActivity(UploadProfilePicActivity.class).setup().get();
        shadow = shadowOf(activity);
    }

    /** Clicks the picture button and picks an item of the source dialog (0 camera, 1 gallery). */
    private IntentForResult chooseSource(int item) {
        activity.findViewById(R.id.choosePictureButton).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Clicking list position item stands for the user picking that source; the activity then
        // starts an intent for a result.
        dialog.getListView().performItemClick(null, item, item);
        return shadow.getNextStartedActivityForResult();
    }

    private String nextScreen() {
        Intent next = shadow.getNextStartedActivity();
        // Null means nothing was started, which the tests use to check that the activity stayed on
        // its screen.
        return next == null ? null : next.getComponent().getClassName();
    }

    /**
     * A current user with only a gender set, enough for the screens that don't talk to the server.
     */
    private static MeResponse user(char gender) {
        MeResponse me = new MeResponse();
        me.gender = gender;
        return me;
    }

    @Test
    public void galleryPictureIsCroppedUploadedAndOpensUsers() throws Exception {
        String email = newEmail("cleo");
        String token = register("Cleo", email, "secret", 'F', 25);
        signIn(token);
        shadowOf(app).grantPermissions(PERMISSIONS);
        open();

        IntentForResult pick = chooseSource(1);
        assertEquals(1, pick.requestCode);
        // The picked file is placed in the cache's camera folder, and AppUtils.getFileUri turns it
        // into the URI the activity receives.
        File picked = new File(app.getCacheDir(), "camera/picked.jpg");
        picked.getParentFile().mkdirs();
        // renameTo returns false on failure, so the assert catches a missing file.
        assertTrue(pictureFile("picked.jpg", Color.GREEN, 300).renameTo(picked));
        Uri pickedUri = AppUtils.getFileUri(app, picked);
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(pickedUri));

        IntentForResult crop = shadow.getNextStartedActivityForResult();
        // A good gallery result starts CropPictureActivity with request code 2, passing the picked
        // URI as sourceUri.
        assertEquals(2, crop.requestCode);
        assertEquals(CropPictureActivity.class.getName(), crop.intent.getComponent().getClassName());
        assertEquals(pickedUri, crop.intent.getParcelableExtra("sourceUri"));
        // The real crop screen is run on the same intent, and its result code and intent are sent
        // back as the crop result.
        CropPictureActivity cropper = Robolectric.buildActivity(CropPictureActivity.class, crop.intent).setup().get();
        cropper.findViewById(R.id.nextButton).performClick();
        idleUntil("crop", cropper::isFinishing);
        shadow.receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        assertTrue(activity.hasNewPicture);

        // Earlier starts are cleared, so nextScreen sees only the launch caused by the next
        // button.
        shadow.clearNextStartedActivities();
        activity.findViewById(R.id.nextButton).performClick();
        idleUntil("next screen", () -> shadow.peekNextStartedActivity() != null);
        assertEquals(UsersActivity.class.getName(), nextScreen());
        assertTrue(activity.isFinishing());
        // Signing in again reads the server's view of the account, which now has an avatar.
        assertTrue(signIn(token).hasAvatar);
        AtomicReference<ProfileDraft> mine = new AtomicReference<>();
        api().getUserInfo(email, mine::set, (type, code, message) -> fail(message));
        idleUntil("info", () -> mine.get() != null);
        assertTrue(mine.get().mainPic.endsWith("/1"));
    }

    @Test
    public void cameraCaptureGoesToCropAndCancelledCaptureDoesNot() throws Exception {
        app.setCurrentUser(user('M'));
        shadowOf(app).grantPermissions(PERMISSIONS);
        // A camera activity that resolves ACTION_IMAGE_CAPTURE is registered, so the capture
        // intent can be started.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        open();

        IntentForResult capture = chooseSource(0);
        // The camera uses request code 0 and passes an output URI in EXTRA_OUTPUT.
        assertEquals(0, capture.requestCode);
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        shadow.receiveResult(capture.intent, Activity.RESULT_CANCELED, null);
        // A cancelled capture starts no crop.
        assertNull(shadow.getNextStartedActivityForResult());

        capture = chooseSource(0);
        // Stands for the camera writing its shot to the file behind the output URI; the result
        // intent stays null.
        assertTrue(pictureFile("shot.jpg", Color.RED, 50).renameTo(new File(app.getCacheDir(), "camera/tmp_avatar.jpg")));
        shadow.receiveResult(capture.intent, Activity.RESULT_OK, null);
        // The crop reads the capture's output URI, not the result's data.
        assertEquals(output, shadow.getNextStartedActivityForResult().intent.getParcelableExtra("sourceUri"));
    }

    @Test
    public void nextWithoutPictureOrDeniedPermissionAsksForPicture() {
        app.setCurrentUser(user('M'));
        open();

        activity.findViewById(R.id.nextButton).performClick();
        assertEquals(ProfilePicNeededActivity.class.getName(), nextScreen());
        // Without a picture, next opens the explanation screen but keeps this one open.
        assertFalse(activity.isFinishing());

        // A cancelled crop, a pick without a URI or a picked URI without authority changes nothing.
        activity.onActivityResult(2, Activity.RESULT_CANCELED, new Intent());
        activity.onActivityResult(1, Activity.RESULT_OK, new Intent());
        activity.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.parse("/sdcard/a.jpg")));
        // None of the three results above started anything.
        assertNull(nextScreen());
        activity.findViewById(R.id.nextButton).performClick();
        assertEquals(ProfilePicNeededActivity.class.getName(), nextScreen());

        // Without permissions the click asks for them; a denial the system may ask again stays here.
        activity.findViewById(R.id.choosePictureButton).performClick();
        // With no permissions granted, choosing a picture requests them with code 1 instead of
        // showing the dialog.
        assertEquals(1, shadow.getLastRequestedPermission().requestCode);
        shadow.clearNextStartedActivities();
        // Storage granted, camera denied, in the order of PERMISSIONS.
        int[] denied = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED};
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        activity.onRequestPermissionsResult(1, PERMISSIONS, denied);
        assertNull(nextScreen());
        // While the system may still ask again, a denial starts nothing and shows no dialog.
        assertNull(ShadowDialog.getLatestDialog());

        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, false);
        activity.onRequestPermissionsResult(1, PERMISSIONS, denied);
        // Once the system will not ask again, the denial opens the explanation screen.
        assertEquals(ProfilePicNeededActivity.class.getName(), nextScreen());
    }
}
