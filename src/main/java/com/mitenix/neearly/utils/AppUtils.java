/*
 * Collects stateless static helpers used across screens and services: form errors, keyboard, badge
 * and toolbar chores, bitmap and file handling for the profile picture, permission and email
 * checks, and the share sheet. It also builds a TLS context that trusts a CA certificate shipped
 * in assets, and fetches a profile that is written to the contact database and announced on the
 * EventBus. The helpers do not depend on each other, except that showErrorRes resolves a string
 * resource and then delegates to showError.
 */
package com.mitenix.neearly.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mitenix.neearly.R;
import com.mitenix.neearly.activities.BaseActivity;
import com.mitenix.neearly.activities.UsersActivity;
import com.mitenix.neearly.api.ApiClient;
import com.mitenix.neearly.dto.ProfileDraft;
import com.mitenix.neearly.model2.ContactEntry;
import com.mitenix.neearly.db.ContactDataSource;
import com.mitenix.neearly.events.ContactChangedEvent;
import com.mitenix.neearly.widgets.cswitch.ToggleSwitch;

import org.greenrobot.eventbus.EventBus;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class AppUtils {
    /**
     * Returns null when the package info lookup throws NameNotFoundException, because the
     * exception is swallowed, so callers must allow a null version.
     */
    public static String getAppVersion(Context context) {
        String version = null;
        try {
            version = context.getApplicationContext().getPackageManager()
                    .getPackageInfo(context.getApplicationContext().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return version;
    }

    /**
     * Toggle position 0 maps to 'M' and 1 to 'F'; any other position returns the null character
     * '\0'.
     */
    public static char getGender(ToggleSwitch control) {
        switch (control.getCheckedTogglePosition()) {
            case 0:
                return 'M';

            case 1:
                return 'F';

            default:
                return '\0';
        }
    }

    /**
     * Masks the source into a circle: a filled oval is drawn first, then the source is scaled into
     * the same square with SRC_IN, so only pixels inside the oval keep image data. For example,
     * diameter 100 gives a 100x100 ARGB_8888 bitmap with the oval bounded by (0,0) to (99,99).
     */
    public static Bitmap circleCrop(Bitmap inputBitmap, int diameter) {
        Bitmap outputBitmap = Bitmap.createBitmap(diameter, diameter, Bitmap.Config.ARGB_8888);
        Canvas outputCanvas = new Canvas(outputBitmap);
        Paint bitmapPaint = new Paint();
        Rect activeRect = new Rect(0, 0, diameter - 1, diameter - 1);
        RectF activeRectF = new RectF(activeRect);

        bitmapPaint.setAntiAlias(true);
        bitmapPaint.setDither(true);
        bitmapPaint.setFilterBitmap(true);
        // Starts from fully transparent pixels, so with SRC_IN everything outside the oval stays
        // transparent.
        outputCanvas.drawARGB(0, 0, 0, 0);
        // The oval's colour never reaches the output: with SRC_IN only its alpha acts as a mask
        // for the bitmap drawn next.
        bitmapPaint.setColor(Color.RED);
        outputCanvas.drawOval(activeRectF, bitmapPaint);

        bitmapPaint.setColor(Color.BLUE);
        bitmapPaint.setStyle(Paint.Style.STROKE);
        bitmapPaint.setStrokeWidth(4f);
        bitmapPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // The whole source is stretched into the square, so a non-square image is scaled unevenly
        // rather than cropped to its centre.
        outputCanvas.drawBitmap(inputBitmap,
                new Rect(0, 0, inputBitmap.getWidth() - 1, inputBitmap.getHeight() - 1),
                activeRectF, bitmapPaint);

        return outputBitmap;
    }

    /**
     * Only builds the path images/mainPic.jpg under the app's internal files directory; it does
     * not create the folder or the file.
     */
    public static File getMainPicFile(Context context) {
        File imagesPath = new File(context.getFilesDir(), "images");

        return new File(imagesPath, "mainPic.jpg");
    }

    /**
     * The authority is the package name plus ".files". FileProvider throws
     * IllegalArgumentException unless a provider with that authority is declared and its paths
     * cover the file.
     */
    public static Uri getFileUri(Context context, File file) {
        String authority = context.getPackageName() + ".files";

        return FileProvider.getUriForFile(context, authority, file);
    }

    /**
     * Does nothing when no view has focus, because the window token used to hide the keyboard
     * comes from the focused view.
     */
    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view != null) {
            view.clearFocus();

            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    /**
     * Clearing the text and disabling the error also removes the space the layout keeps for the
     * error line.
     */
    public static void clearError(Context context, TextInputLayout text) {
        text.setError(null);
        text.setErrorEnabled(false);
    }

    public static void showErrorRes(Context context, TextInputLayout text, int resId) {
        CharSequence errText = context.getText(resId);
        showError(context, text, errText);
    }

    /**
     * Focus moves to the field first so the user is taken to the input that failed validation.
     */
    public static void showError(Context context, TextInputLayout text, CharSequence errText) {
        text.requestFocus();
        text.setError(errText);
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Logs each extra as key, value and class name; a null value prints "null" for both the value
     * and the class.
     */
    public static void logExtras(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object o = extras.get(key);
                Log.d("Neearly", String.format("%s %s (%s)", key, o, o != null ? o.getClass().getName() : null));
            }
        }
    }

    /**
     * A count of zero or less resets the text to "0" and hides the badge with INVISIBLE, which
     * keeps its layout space. For example, 5 shows "5" and -2 hides the badge.
     */
    public static void setBadgeCount(TextView view, long newCount) {

        if (newCount <= 0) {
            view.setText("0");
            view.setVisibility(View.INVISIBLE);
        } else {
            view.setText(String.valueOf(newCount));
            view.setVisibility(View.VISIBLE);

        }
    }

    /**
     * A null toolbar makes this a no-op. Otherwise the toolbar must contain R.id.toolbar_logo, and
     * a tap opens UsersActivity with CLEAR_TOP so the activities above an existing instance in the
     * task are finished.
     */
    public static void setupToolbarLogo(BaseActivity activity, Toolbar toolbar) {
        if (toolbar != null) {
            ImageView logoIcon = (ImageView) toolbar.findViewById(R.id.toolbar_logo);
            logoIcon.setClickable(true);
            logoIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent mainIntent = new Intent(activity, UsersActivity.class);
                    mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    activity.startActivity(mainIntent);
                }
            });
        }
    }

    /**
     * Returns true only when every permission is already granted, and an empty array returns true.
     * At the first missing permission it requests the whole array at once and returns false; the
     * user's answer arrives later in the activity's onRequestPermissionsResult with requestCode.
     */
    public static boolean requestPermissions(Activity activity, String[] permissions, int requestCode) {
        boolean allGranted = true;
        for (String permission : permissions) {
            int permStatus = ContextCompat.checkSelfPermission(activity, permission);
            if (permStatus != PackageManager.PERMISSION_GRANTED) {
                allGranted = false;
                ActivityCompat.requestPermissions(activity, permissions, requestCode);
                break;
            }
        }
        return allGranted;
    }

    /**
     * Null or empty input is rejected first; otherwise the whole string must match
     * Patterns.EMAIL_ADDRESS.
     */
    public static boolean isValidEmail(String target) {
        if (TextUtils.isEmpty(target)) {
            return false;
        } else {
            return android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    /**
     * The returned context trusts only the single CA certificate read from the asset
     * "neearly.ca.crt", so server certificates must chain to it. Any failure is logged and null is
     * returned, so callers must handle null.
     */
    public static SSLContext createSslContext(Context context) {
        SSLContext sslContext = null;
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            InputStream caInput = new BufferedInputStream(context.getAssets().open("neearly.ca.crt"));
            Certificate ca = cf.generateCertificate(caInput);

            String keyStoreType = KeyStore.getDefaultType();
            KeyStore keyStore = KeyStore.getInstance(keyStoreType);
            // Loading with a null stream creates an empty key store, which is required before
            // setCertificateEntry can be called.
            keyStore.load(null, null);
            keyStore.setCertificateEntry("ca", ca);

            String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
            tmf.init(keyStore);

            sslContext = SSLContext.getInstance("TLS");
            // Null key managers mean no client certificate is presented, and a null SecureRandom
            // leaves the default source in place.
            sslContext.init(null, tmf.getTrustManagers(), null);
        } catch (CertificateException e) {
            Log.e("Neearly", "Error creating SSL Context " + e.getMessage());
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            Log.e("Neearly", "Error creating SSL Context " + e.getMessage());
            e.printStackTrace();
        } catch (KeyStoreException e) {
            Log.e("Neearly", "Error creating SSL Context " + e.getMessage());
            e.printStackTrace();
        } catch (KeyManagementException e) {
            Log.e("Neearly", "Error creating SSL Context " + e.getMessage());
            e.printStackTrace();
        } catch (IOException e) {
            Log.e("Neearly", "Error creating SSL Context " + e.getMessage());
            e.printStackTrace();
        }

        return sslContext;
    }

    /**
     * Opens a chooser so the user picks the target app; the subject, the text and the chooser
     * title all come from string resources.
     */
    public static void shareInvite(Activity context) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");

        String message = context.getString(R.string.settings_section_invite_message);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.settings_section_invite_subject));
        sendIntent.putExtra(Intent.EXTRA_TEXT, message);

        context.startActivity(Intent.createChooser(sendIntent, context.getString(R.string.settings_section_invite_title)));
    }

    /**
     * Returns without any request when the shared ApiClient has no auth token; unlike the
     * services, it does not restore one from AppPrefs. On success it updates the contact row with
     * the fetched name, picture, gender and age, reads the row back and posts a
     * ContactChangedEvent. Errors are ignored silently.
     */
    public static void fetchAndStoreUser(Context context, final String username) {
        final ContactDataSource db = ContactDataSource.getInstance(context);

        if (!ApiClient.getInstance(context).hasAuthToken()) return;

        ApiClient.getInstance(context).getUserInfo(username,
                new ApiClient.ResponseCallback<ProfileDraft>() {
                    @Override
                    public void onSuccess(ProfileDraft response) {

                        db.open();
                        db.updateContact(
                                username, response.name, response.mainPic,
                                response.gender, response.age);
                        // The row is read back after the update so the event carries what the
                        // database now holds rather than the raw response.
                        ContactEntry entry = db.findContact(username);
                        db.close();

                        EventBus.getDefault().post(new ContactChangedEvent(entry));
                    }
                }, new ApiClient.ErrorCallback() {
                    @Override
                    public void onError(ApiClient.ErrorType type, int errorCode, String message) {
                    }
                });
    }
}
