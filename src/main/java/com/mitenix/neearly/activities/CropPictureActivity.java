/*
 * Lets the user frame a picture from the caller's sourceUri inside a circular crop and writes the
 * result to the caller's destUri. onCreate reads both Uris from the intent extras and loads the
 * source into the CropImageView. The next button then crops and saves, and RESULT_OK with destUri
 * is returned only after the save succeeds.
 */
package com.mitenix.neearly.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.mitenix.neearly.R;
import com.mitenix.neearly.utils.AppUtils;
import com.mitenix.neearly.widgets.crop.CropBitmapListener;
import com.mitenix.neearly.widgets.crop.CropCompleteListener;
import com.mitenix.neearly.widgets.crop.CropImageView;
import com.mitenix.neearly.widgets.crop.CropUriListener;

public class CropPictureActivity extends BaseActivity {

    CropImageView cropView;
    Uri sourceUri;
    Uri destUri;


    /**
     * Crop settings are applied at click time: output capped at 192 by 192, circle mode, and a
     * crop frame of at least 100 px. Cropping and saving run as two chained callbacks, and a
     * failure in either shows a toast and leaves the activity open.
     */
    public void buttonNextClicked(View v) {
        cropView.setOutputMaxSize(192, 192);
        cropView.setCropMode(CropImageView.CropMode.CIRCLE_SQUARE);
        cropView.setMinFrameSizeInPx(100);
        cropView.crop(sourceUri).start(new CropBitmapListener() {
            @Override
            public void onSuccess(Bitmap bitmap) {
                // Writes a JPEG at quality 90 to destUri, which is also the data returned to the
                // caller.
                cropView.save(bitmap).setCompressFormat(Bitmap.CompressFormat.JPEG).setCompressQuality(90).saveTo(destUri, new CropUriListener() {
                    @Override
                    public void onSuccess(Uri uri) {
                        Intent result = new Intent();
                        result.setData(destUri);
                        setResult(RESULT_OK, result);
                        finish();
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        Log.w("Neearly", "Crop Save Error: " + throwable.getMessage());
                        AppUtils.showToast(CropPictureActivity.this, getString(R.string.crop_error_save));
                    }
                });
            }

            @Override
            public void onError(Throwable throwable) {
                Log.w("Neearly", "Crop Handle Error: " + throwable.getMessage());
                AppUtils.showToast(CropPictureActivity.this, getString(R.string.crop_error_adjust));
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_crop_picture);


        cropView = (CropImageView) findViewById(R.id.cropImageView);
        sourceUri = getIntent().getParcelableExtra("sourceUri");
        destUri = getIntent().getParcelableExtra("destUri");
        // A load failure only shows a toast, and the activity remains open.
        cropView.load(sourceUri, new CropCompleteListener() {

            @Override
            public void onComplete() {

            }

            @Override
            public void onError(Throwable t) {
                AppUtils.showToast(CropPictureActivity.this, getString(R.string.crop_error_loading));
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
    }
}
