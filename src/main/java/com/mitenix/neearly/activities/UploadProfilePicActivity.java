/*
 * Lets a new user pick a profile picture, crop it and upload it. A permission request comes first,
 * then a dialog offers the camera or the gallery. Both sources feed doCropImage, which sends the
 * image to CropPictureActivity with the main picture file as the destination. Request codes 0
 * (camera), 1 (gallery) and 2 (crop) route the results through onActivityResult, and a successful
 * crop shows the image and sets hasNewPicture. buttonNextClicked then uploads that file and moves
 * on to UsersActivity, or opens ProfilePicNeededActivity when there is no new picture.
 */
package com.mitenix.neearly.activities;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.mitenix.neearly.Application;
import com.mitenix.neearly.R;
import com.mitenix.neearly.api.ApiClient;
import com.mitenix.neearly.utils.AppUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;

public class UploadProfilePicActivity extends BaseActivity {

    CircleImageView profileImageView;
    /**
     * This is set only after a crop returns RESULT_OK. It decides whether Next uploads the picture
     * or explains that one is needed.
     */
    boolean hasNewPicture;

    /**
     * The destination file is deleted first so an old crop cannot be mistaken for the new one, and
     * its folder is created so the crop screen can write to it. Both URIs travel as extras, and
     * the result comes back under request code 2.
     */
    private void doCropImage(Uri fromUri) {
        // do crop
        File desFile = AppUtils.getMainPicFile(this);
        desFile.getParentFile().mkdirs();
        desFile.delete();
        Uri desUri = AppUtils.getFileUri(this, desFile);

        Log.d("Neearly", "doCropImage from="+fromUri+" to file="+desFile.toString()+" uri="+desUri.toString());

        Intent intent = new Intent(this, CropPictureActivity.class);
        intent.putExtra("sourceUri", fromUri);
        intent.putExtra("destUri", desUri);
        startActivityForResult(intent, 2);
    }

    /**
     * Camera output goes to one fixed file in the app cache, so each capture replaces the last.
     */
    private File tempAvatarFile() {
        File dir = new File(getCacheDir(), "camera");
        return new File(dir, "tmp_avatar.jpg");
    }

    public void buttonImageClicked(View view) {
        // Permission request code 1 matches the check in onRequestPermissionsResult. When
        // requestPermissions returns true the dialog opens at once; otherwise it opens from that
        // callback after the user answers.
        if(AppUtils.requestPermissions(this,
                new String[] {
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.CAMERA,
                }, 1)) showImageSourceDialog();
    }

    public void buttonNextClicked(View view) {
        if (hasNewPicture) {
            showLoading(true);

            // Uploads the cropped main picture file, with 1 passed as the second argument. On
            // success this screen is finished so Back does not return to it.
            ApiClient.getInstance(this).uploadImage(
                    AppUtils.getMainPicFile(this), 1,
                    new ApiClient.ResponseCallback<String>() {
                        @Override
                        public void onSuccess(String result) {
                            showLoading(false);
                            Log.i("NEEARLY", "updateGallery OK. Response: " + result);
                            Intent intent = new Intent(UploadProfilePicActivity.this, UsersActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    },
                    new ApiClient.ErrorCallback() {

                        @Override
                        public void onError(ApiClient.ErrorType type, int httpCode, String error) {
                            showLoading(false);
                            Log.i("Neearly", "updateGallery Error Response: " + type.toString() + " - " + error);
                            Toast.makeText(UploadProfilePicActivity.this, "ERROR: " + error, Toast.LENGTH_LONG).show();
                        }
                    }
            );
        }
        else {
            Intent intent = new Intent(this, ProfilePicNeededActivity.class);
            startActivity(intent);
        }
    }

    public void showImageSourceDialog() {
        final CharSequence[] items = new CharSequence[3];
        items[0] = getText(R.string.uploadprofilepic_dialog_camera);
        items[1] = getText(R.string.uploadprofilepic_dialog_gallery);
        items[2] = getText(R.string.uploadprofilepic_dialog_file);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.header_logo);
        builder.setTitle(getText(R.string.uploadprofilepic_dialog_title));
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                // The item positions match the items array: 0 is the camera and 1 is the gallery.
                switch(item) {
                    case 0:
                        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        // resolveActivity returns null when no app can take pictures, so the user
                        // sees a toast instead of a failed launch.
                        if (cameraIntent.resolveActivity(getPackageManager()) != null) {
                            File file = tempAvatarFile();
                            // The old temp file is deleted before launch, so onActivityResult can
                            // take the file's existence as proof that the camera wrote a new
                            // photo.
                            file.delete();
                            file.getParentFile().mkdirs();

                            Uri photoUri = AppUtils.getFileUri(UploadProfilePicActivity.this, file);
                            Log.d("Neearly", photoUri.toString());
                            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                            // These grant flags let the camera app write to the content URI and
                            // read it.
                            cameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                            startActivityForResult(cameraIntent, 0);
                        } else {
                            AppUtils.showToast(getApplicationContext(), "Error occurred, try again later");
                        }
                        break;
                    case 1:
                        Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        // A chooser wraps the pick intent, and the result comes back with request
                        // code 1.
                        startActivityForResult(Intent.createChooser(galleryIntent,getText(R.string.uploadprofilepic_dialog_gallery)), 1);
                        break;
                    case 2:
                        break;
                }
            }
        });
        AlertDialog alert = builder.create();
        alert.setCancelable(true);
        alert.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.d("Neearly", "reqcode: " + requestCode + " rescode: " + resultCode +" intent: "+data);
        Uri uri;

        switch(requestCode) {
            case 0:
                // The camera result is judged by whether the temp file exists, not by resultCode
                // or data, because the photo is written to the EXTRA_OUTPUT URI.
                if(!tempAvatarFile().exists()) return;
                uri = AppUtils.getFileUri(this, tempAvatarFile());
                doCropImage(uri);
                break;
            case 1:
                if(data==null) return;
                uri = data.getData();
                // A pick without a URI, or a URI without an authority, is ignored.
                if(uri!=null && uri.getAuthority()!=null) doCropImage(uri);
                break;
            case 2:
                // A cancelled crop leaves the current picture and hasNewPicture unchanged.
                if(resultCode!= Activity.RESULT_OK || data==null) return;

                profileImageView.setImageURI(null); // refresh image
                profileImageView.setImageURI(data.getData());
                hasNewPicture = true;
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_uploadprofilepic);

        profileImageView = findViewById(R.id.profileImage);

        // The placeholder avatar follows the cached user's gender: 'F' and 'M' each map to a
        // bundled drawable.
        char gender = Application.getInstance().getCurrentUser().gender;
        int imgRes = -1;
        switch(gender) {
            case 'F':
                imgRes = R.drawable.avatar_girl_big;
                break;
            case 'M':
                imgRes = R.drawable.avatar_boy_big;
                break;
        }
        profileImageView.setImageResource(imgRes);
        hasNewPicture = false;


    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 1, sent from buttonImageClicked, gets handling here; super is called
        // first for every code.
        if(requestCode==1) { // profile pic creation
            for(int i=0; i<permissions.length; ++i) {
                // The first denied permission ends the loop. When
                // shouldShowRequestPermissionRationale is false after a denial, the system will
                // not ask again, so ProfilePicNeededActivity opens instead. Otherwise the user
                // stays here and can tap again.
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    if(!ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                        Intent intent = new Intent(this, ProfilePicNeededActivity.class);
                        startActivity(intent);
                    }
                    return;
                }
            }
            // This is reached when no requested permission was denied.
            showImageSourceDialog();
        }
    }


}
