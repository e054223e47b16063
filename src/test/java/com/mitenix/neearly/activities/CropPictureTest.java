/*
 * Tests CropPictureActivity, which is started with the "sourceUri" and "destUri" extras. Native
 * graphics mode makes the JPEGs really encode and decode. One test writes a wide picture, presses
 * Next, and checks the saved file's format, size and content. The other feeds bytes that are not
 * an image and checks the load and crop error toasts. destUri is used both to build the intent and
 * to check the result data, so it must give the same URI on every call.
 */
package com.mitenix.neearly.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;

import com.mitenix.neearly.Harness;
import com.mitenix.neearly.R;
import com.mitenix.neearly.utils.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Crop. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CropPictureTest extends Harness {

    /**
     * Creates the parent directory so the activity can write the main picture file there.
     */
    private Uri destUri() {
        File dest = AppUtils.getMainPicFile(app);
        dest.getParentFile().mkdirs();
        return AppUtils.getFileUri(app, dest);
    }

    private CropPictureActivity open(Uri source) {
        Intent intent = new Intent(app, CropPictureActivity.class)
                .putExtra("sourceUri", source).putExtra("destUri", destUri());
        return Robolectric.buildActivity(CropPictureActivity.class, intent).setup().get();
    }

    /**
     * Loose thresholds accept the small colour shifts that JPEG compression causes around pure
     * green.
     */
    private static boolean isGreen(int pixel) {
        return Color.green(pixel) > 200 && Color.red(pixel) < 60 && Color.blue(pixel) < 60;
    }

    @Test
    public void cropsCentredSquareToAtMost192Jpeg() throws Exception {
        // 400x240: red and blue 80 px bands beside a green 240 px centre square.
        Bitmap source = Bitmap.createBitmap(400, 240, Bitmap.Config.ARGB_8888);
        // Green everywhere, then red over x 0..80 and blue over x 320..400, leaving a green square
        // from x 80 to 320.
        source.eraseColor(Color.GREEN);
        Canvas canvas = new Canvas(source);
        Paint paint = new Paint();
        paint.setColor(Color.RED);
        canvas.drawRect(0, 0, 80, 240, paint);
        paint.setColor(Color.BLUE);
        canvas.drawRect(320, 0, 400, 240, paint);
        File file = new File(app.getCacheDir(), "wide.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 100 keeps the colours close to their set values, so isGreen still holds
            // after decoding.
            source.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }

        CropPictureActivity activity = open(Uri.fromFile(file));
        activity.findViewById(R.id.nextButton).performClick();
        // The activity finishes only after the crop has been written, so the test idles until
        // isFinishing.
        idleUntil("crop", activity::isFinishing);

        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals(destUri(), shadow.getResultIntent().getData());
        byte[] saved = Files.readAllBytes(AppUtils.getMainPicFile(app).toPath());
        // FF D8 is the JPEG start-of-image marker, so the saved file is a JPEG whatever the source
        // was.
        assertEquals(0xFF, saved[0] & 0xFF);
        assertEquals(0xD8, saved[1] & 0xFF);
        Bitmap result = BitmapFactory.decodeByteArray(saved, 0, saved.length);
        // The 240 px centre square is scaled down to 192, a factor of 0.8.
        assertEquals(192, result.getWidth());
        assertEquals(192, result.getHeight());
        // Pixels at x 3 and 188 lie just inside both edges of the scaled square. They would be red
        // or blue if any of the side bands had been kept.
        assertTrue(isGreen(result.getPixel(3, 96)));
        assertTrue(isGreen(result.getPixel(188, 96)));
    }

    @Test
    public void badSourceShowsErrorsAndStaysOpen() throws Exception {
        File notAnImage = new File(app.getCacheDir(), "note.jpg");
        // Text bytes under a .jpg name, which the bitmap decoder cannot read.
        Files.write(notAnImage.toPath(), "not a picture".getBytes());
        CropPictureActivity activity = open(Uri.fromFile(notAnImage));
        idleUntil("load error", () -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.crop_error_loading), ShadowToast.getTextOfLatestToast());

        // Cleared so that the next wait sees only the toast raised by the crop attempt.
        ShadowToast.reset();
        activity.findViewById(R.id.nextButton).performClick();
        idleUntil("crop error", () -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.crop_error_adjust), ShadowToast.getTextOfLatestToast());
        // On a failed crop the activity stays open and sets no result.
        assertFalse(activity.isFinishing());
    }
}
