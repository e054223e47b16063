/*
 * Lets the signed-in user edit their name, email, an optional new password, gender and age, and
 * replace any of four gallery pictures. Changes are sent to the server through ApiClient. onCreate
 * fills the form from the cached current user, and loadAvatar fetches each slot's picture and
 * makes that slot open the source dialog when tapped. A new picture passes through
 * onActivityResult by request code: camera (0) or gallery (1) goes to doCropImage, and the crop
 * result (2) uploads the cropped file for the slot held in avatarIndex and selectedAvatarView.
 * updateAccount validates the form, skips the call when nothing changed, and updates the cached
 * user only after the server accepts.
 */
package com.mitenix.neearly.activities;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.mitenix.neearly.ApiConfig;
import com.mitenix.neearly.Application;
import com.mitenix.neearly.R;
import com.mitenix.neearly.api.ApiClient;
import com.mitenix.neearly.api.CachedImageLoader;
import com.mitenix.neearly.dto.EmptyDto;
import com.mitenix.neearly.dto.MeProfileDetails;
import com.mitenix.neearly.model.MeUser;
import com.mitenix.neearly.utils.AppUtils;
import com.mitenix.neearly.widgets.cswitch.ToggleSwitch;

import java.io.File;

public class MyAccountActivity extends BaseActivity {

    /**
     * Wrappers whose inner EditText holds each form value; updateAccount also uses them to show
     * and clear per-field validation errors.
     */
    private TextInputLayout nameLayout, emailLayout, passwordLayout, confirmLayout, ageLayout;
    private ToggleSwitch genderSwitch;
    /**
     * Assigned in onCreate before any loadAvatar call, which needs it.
     */
    private CachedImageLoader imageLoader;
    /**
     * Set together with avatarIndex when an avatar is tapped, and read when the crop result
     * arrives. This is how the upload knows which slot and view the new picture belongs to.
     */
    ImageView selectedAvatarView;
    /**
     * Slot number, from 1 to 4, that is sent with the upload.
     */
    int avatarIndex;

    /**
     * Fixed file in the cache's camera folder where the camera app writes its photo; every capture
     * reuses and overwrites this one path.
     */
    private File getCameraTempFile() {
        return new File(new File(getCacheDir(), "camera"), "tmp_camera.jpg");
    }

    /**
     * Output of the crop step; the same file is also the upload source in onActivityResult case 2.
     */
    private File getAvatarTempFile() {
        return new File(new File(getCacheDir(), "camera"), "tmp_avatar.jpg");
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return super.onSupportNavigateUp();
    }

    /**
     * Item positions map to the switch below: position 0 launches the camera with request code 0,
     * and position 1 launches a gallery chooser with request code 1.
     */
    public void showAvatarSourceDialog() {
        CharSequence[] items = {getText(R.string.uploadprofilepic_dialog_camera), getText(R.string.uploadprofilepic_dialog_gallery), getText(R.string.uploadprofilepic_dialog_file) };
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.header_logo);
        builder.setTitle(getText(R.string.uploadprofilepic_dialog_title));

        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                switch (item) {
                    case 0: // Camera
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                        // A null result means no installed app handles image capture, so only a
                        // toast is shown.
                        if (intent.resolveActivity(getPackageManager()) != null) {
                            File cameraTmp = getCameraTempFile();
                            // The old photo is removed and its folder created before the Uri is
                            // handed out, so the camera app writes a fresh file into a directory
                            // that exists.
                            cameraTmp.delete();
                            cameraTmp.getParentFile().mkdirs();
                            Uri photoUri = AppUtils.getFileUri(MyAccountActivity.this, cameraTmp);
                            Log.d("Neearly", photoUri.toString());
                            // The camera app writes straight to this Uri. That is why
                            // onActivityResult rebuilds the Uri from the file instead of reading
                            // it from the result intent.
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                            // Granting permissions
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                            // Request code 0 routes the result to the camera case in
                            // onActivityResult.
                            startActivityForResult(intent, 0);
                        } else {
                            AppUtils.showToast(getApplicationContext(), "Error occurred, try again later");
                        }
                        break;
                    case 1: // Gallery
                        Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        // Request code 1 routes the picked image to the gallery case in
                        // onActivityResult.
                        startActivityForResult(Intent.createChooser(i, MyAccountActivity.this.getText(R.string.uploadprofilepic_dialog_gallery)), 1);
                        break;
                    default:
                        break;
                }
            }
        });
        AlertDialog dialog = builder.create();
        dialog.setCancelable(true);
        dialog.show();

    }

    /**
     * Second step of every pick: opens CropPictureActivity with request code 2, passing the chosen
     * image as "sourceUri" and the avatar temp file's Uri as "destUri".
     */
    private void doCropImage(Uri uri) {
        File avatarFile = getAvatarTempFile();
        avatarFile.getParentFile().mkdirs();
        // The previous crop output is removed so the new crop writes a fresh file.
        avatarFile.delete();
        Uri imageUri = AppUtils.getFileUri(this, avatarFile);
        Log.d("Neearly", "doCropImage from=" + uri + " to file=" + avatarFile.toString() + " uri="+imageUri.toString());

        Intent intent = new Intent(this, CropPictureActivity.class);
        intent.putExtra("sourceUri", uri);
        intent.putExtra("destUri", imageUri);

        startActivityForResult(intent, 2);
    }

    /**
     * Handles each stage by request code: 1 and 0 lead to doCropImage, and 2 uploads the cropped
     * file. Unknown codes are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("Neearly", "reqcode: " + requestCode + " rescode: " + resultCode + " intent: " + data);
        Uri imageUri;

        switch (requestCode) {
            // Only the presence of data is checked here; a result with no data, or a Uri without
            // an authority, is ignored.
            case 1: // Gallery
                if (data != null) {
                    // getData() may be null even when data is not; then nothing is cropped.
                    imageUri = data.getData();
                    if (imageUri != null && imageUri.getAuthority() != null) {
                        doCropImage(imageUri);
                    }
                }
                break;
            case 0: // Camera
                // A cancelled capture does not open the crop step.
                if (resultCode != RESULT_OK) break;
                // The camera wrote to the temp file itself, so the Uri is built from that file.
                imageUri = AppUtils.getFileUri(this, getCameraTempFile());
                doCropImage(imageUri);
                break;
            case 2: // Cropped image
                if (resultCode == RESULT_OK && data != null) {
                    selectedAvatarView.setImageURI(null);
                    selectedAvatarView.setImageURI(data.getData()); // For resetting the image (when same image is used again for update)
                    showLoading(true);
                    // Uploads the avatar temp file, not data.getData(), for slot avatarIndex. The
                    // view shows the new picture before the server replies, and an error only
                    // shows a toast.
                    ApiClient.getInstance(this).uploadImage(getAvatarTempFile(), avatarIndex, new ApiClient.ResponseCallback<String>() {
                        @Override
                        public void onSuccess(String response) {
                            showLoading(false);
                            Log.i("Neearly", "myAccount updateGallery OK. Response: " + response);
                        }
                    }, new ApiClient.ErrorCallback() {
                        @Override
                        public void onError(ApiClient.ErrorType errorType, int statusCode, String errorMessage) {
                            showLoading(false);
                            Log.i("Neearly", "myAccount updateGallery Error Response: " + errorType.toString() + " - " + errorMessage);
                            Toast.makeText(MyAccountActivity.this, "ERROR: " + errorMessage, Toast.LENGTH_LONG).show();
                        }
                    });
                }
                break;
            default:
        }
    }

    /**
     * Placeholder picked by gender character: 'M' gives the boy avatar, 'F' the girl avatar, and
     * any other value, for example 'X', the round launcher icon.
     */
    private int getAvatarResource(char gender) {
        switch (gender) {
            case 'M':
                return R.drawable.avatar_boy_squared;
            case 'F':
                return R.drawable.avatar_girl_squared;
            default:
                return R.mipmap.ic_launcher_round;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_account);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_left);
        AppUtils.setupToolbarLogo(this, toolbar);
        setSupportActionBar(toolbar);

        ActionBar ab = getSupportActionBar();
        ab.setDisplayShowHomeEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setHomeButtonEnabled(true);
        ab.setDisplayShowTitleEnabled(false);

        Typeface font = ResourcesCompat.getFont(this, R.font.mont_regular);

        // These lookups run before the current-user check, so the views exist even if the activity
        // finishes below.
        nameLayout = findViewById(R.id.nameEditText);
        emailLayout = findViewById(R.id.emailEditText);
        passwordLayout = findViewById(R.id.passwordEditText);
        confirmLayout = findViewById(R.id.confirmEditText);
        genderSwitch = findViewById(R.id.genderSwitch);
        ageLayout = findViewById(R.id.ageEditText);

        nameLayout.setTypeface(font);
        emailLayout.setTypeface(font);
        passwordLayout.setTypeface(font);
        confirmLayout.setTypeface(font);

        final MeUser me = Application.getInstance().getCurrentUser();
        // With no current user the activity closes before any field is filled or any picture is
        // requested.
        if (me == null) {
            finish();
            return;
        }

        Log.d("Neearly", "previous me: " + me);

        nameLayout.getEditText().setText(me.name);
        emailLayout.getEditText().setText(me.email);
        // Switch position 0 stands for 'M'; any other gender value selects position 1.
        genderSwitch.setCheckedTogglePosition(me.gender == 'M' ? 0 : 1);
        ageLayout.getEditText().setText(String.valueOf(me.age));

        imageLoader = ApiClient.getInstance(this).getImageLoader();
        // Every slot uses the same placeholder, shown only when that slot's load fails.
        int defaultResourceId = getAvatarResource(me.gender);
        loadAvatar(findViewById(R.id.myAccountAvatar1), defaultResourceId, 1);
        loadAvatar(findViewById(R.id.myAccountAvatar2), defaultResourceId, 2);
        loadAvatar(findViewById(R.id.myAccountAvatar3), defaultResourceId, 3);
        loadAvatar(findViewById(R.id.myAccountAvatar4), defaultResourceId, 4);

    }

    /**
     * Loads slot "index" from accountGalleryUrl/index and makes the view a picker for that slot; on a load
     * error the gender placeholder is shown.
     */
    private void loadAvatar(final ImageView v, final int defaultResourceId, final int index) {
        // Volley's ImageLoader may call onResponse first with a null bitmap when the image is not
        // cached. Null bitmaps are skipped, so the view keeps its current image until the real one
        // arrives.
        imageLoader.get(ApiConfig.accountGalleryUrl + "/" + index, new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                Bitmap bitmap = response.getBitmap();
                if (bitmap != null) {
                    v.setImageBitmap(bitmap);
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                v.setImageResource(defaultResourceId);
            }
        });

        // Each tap records this view and its slot for onActivityResult case 2 before the source
        // dialog opens.
        v.setClickable(true);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Goes on only when AppUtils.requestPermissions returns true; when it returns
                // false, nothing else happens on this tap.
                if (AppUtils.requestPermissions(MyAccountActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, 1)) {
                    selectedAvatarView = v;
                    avatarIndex = index;
                    showAvatarSourceDialog();
                }
            }
        });
    }

    /**
     * Clears errors left from the previous attempt, then checks the fields in order. It stops at
     * the first failing field, showing that field's error.
     */
    private void updateAccount() {
        AppUtils.clearError(this, nameLayout);
        AppUtils.clearError(this, emailLayout);
        AppUtils.clearError(this, passwordLayout);
        AppUtils.clearError(this, confirmLayout);
        AppUtils.clearError(this, ageLayout);

        String name = nameLayout.getEditText().getText().toString();
        if (name.isEmpty()) {
            AppUtils.showErrorRes(this, nameLayout, R.string.register_error_name_empty);
            return;
        }

        String email = emailLayout.getEditText().getText().toString();
        if (email.isEmpty()) {
            AppUtils.showErrorRes(this, emailLayout, R.string.login_error_email_empty);
            return;
        }

        if (!AppUtils.isValidEmail(email)) {
            AppUtils.showErrorRes(this, emailLayout, R.string.login_error_email_invalid);
            return;
        }

        String password = passwordLayout.getEditText().getText().toString();
        // An empty password needs no confirmation and is passed on empty in MeProfileDetails. A
        // non-empty one must match a non-empty confirm field exactly.
        if (!password.isEmpty()) {
            String confirmPassword = confirmLayout.getEditText().getText().toString();

            if (confirmPassword.isEmpty()) {
                AppUtils.showErrorRes(this, confirmLayout, R.string.login_error_password_empty);
                return;
            }
            if (!confirmPassword.equals(password)) {
                AppUtils.showErrorRes(this, confirmLayout, R.string.register_error_password_notmatch);
                return;
            }
        }

        String ageText = ageLayout.getEditText().getText().toString();
        if (ageText.isEmpty()) {
            AppUtils.showErrorRes(this, ageLayout, R.string.register_error_age_empty);
            return;
        }
        // Byte.parseByte only accepts -128 to 127. "150" throws and leaves 0, while "-5" parses to
        // -5; both then fail the 18 to 100 check.
        byte age = 0;
        try {
            age = Byte.parseByte(ageText);
        } catch (NumberFormatException ignore) {
            // Unparsable input keeps age at 0, which fails the range check below
        }
        // Writes the parsed value back into the field, so "abc" becomes "0" and "018" becomes
        // "18".
        ageLayout.getEditText().setText(String.valueOf(age));

        if (age < 18 || age > 100) {
            AppUtils.showErrorRes(this, ageLayout, R.string.register_error_age_bad);
            return;
        }

        // Gender comes from the switch position, converted by AppUtils.getGender.
        final char gender = AppUtils.getGender(genderSwitch);

        final MeUser me = Application.getInstance().getCurrentUser();
        // No changes, we won't refresh
        if (name.equals(me.name) && email.equals(me.email) && password.isEmpty() && age == me.age && gender == me.gender) {
            Log.d("Neearly", "Skipping update, no changes");
            return;
        }

        showLoading(true);

        // Final copies so the anonymous success callback can read the submitted values.
        final String apiEmail = email;
        final String apiName = name;
        final String apiAge = ageText;
        ApiClient.getInstance(this).updateMe(
                new MeProfileDetails(name, email, password, gender, age, me.pushEnabled),
                new ApiClient.ResponseCallback<EmptyDto>() {
                    @Override
                    public void onSuccess(EmptyDto result) {
                        showLoading(false);
                        me.name = apiName;
                        me.email = apiEmail;
                        me.gender = gender;
                        // Reparses the raw text, which already parsed above; "030" gives 30, the
                        // same value as age.
                        me.age = Byte.parseByte(apiAge);
                        // The cached user changes only on success, so after a failed call the
                        // no-change check still compares against the old values. The password and
                        // pushEnabled are not written back here.
                        Application.getInstance().setCurrentUser(me);
                        Toast.makeText(MyAccountActivity.this, R.string.myaccount_message_updated, Toast.LENGTH_SHORT).show();
                    }
                },
                new ApiClient.ErrorCallback() {
                    @Override
                    public void onError(ApiClient.ErrorType errorType, int statusCode, String errorMessage) {
                        showLoading(false);
                        Log.i("Neearly", "UpdateMe Error Response: " + errorType.toString() + " - " + statusCode + " - " + errorMessage);
                        // HTTP 409 Conflict is shown as the "username exists" error on the email
                        // field; every other failure is shown as a toast.
                        if (statusCode == 409) {
                            AppUtils.showError(MyAccountActivity.this, emailLayout, getString(R.string.register_error_username_exists));
                        } else {
                            Toast.makeText(MyAccountActivity.this, "ERROR: " + errorMessage, Toast.LENGTH_LONG).show();
                        }
                    }
                }
        );

    }

    /**
     * Dispatches by view id: the save button runs updateAccount, and the delete button asks for
     * confirmation before any server call.
     */
    public void onItemClick(View view) {
        final int itemId = view.getId();
        switch (itemId) {
            case R.id.saveButton:
                updateAccount();
                break;
            case R.id.deleteAccountButton:
                // One listener serves both dialog buttons and branches on which one was pressed.
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                dialog.dismiss();
                                showLoading(true);
                                ApiClient.getInstance(MyAccountActivity.this).deleteMe(
                                        new ApiClient.ResponseCallback<EmptyDto>() {
                                            @Override
                                            public void onSuccess(EmptyDto result) {
                                                showLoading(false);
                                                // Runs only after the server confirms the deletion;
                                                // a failure keeps the user on this screen and shows
                                                // a toast.
                                                finishLogout();
                                            }
                                        },
                                        new ApiClient.ErrorCallback() {
                                            @Override
                                            public void onError(ApiClient.ErrorType errorType, int statusCode, String errorMessage) {
                                                showLoading(false);
                                                Log.i("Neearly", "RemoveMe Error Response: " + errorType.toString() + " - " + statusCode + " - " + errorMessage);
                                                Toast.makeText(MyAccountActivity.this, "ERROR: " + errorMessage, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                );
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                // No button clicked
                                dialog.dismiss();
                                break;
                        }
                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.myaccount_dialog_remove_text)
                        .setPositiveButton(R.string.myaccount_dialog_remove_yes, dialogClickListener)
                        .setNegativeButton(R.string.myaccount_dialog_remove_no, dialogClickListener).show();
                break;
            default:
                // Unknown ids are only logged, with their resource name.
                Log.d("Neearly", "Unhandled item " + getResources().getResourceName(itemId) + "(" + itemId + ") on my account page");
        }
    }
}
