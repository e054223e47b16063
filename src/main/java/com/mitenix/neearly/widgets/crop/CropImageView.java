/*
 * The setters store crop and output settings in fields, and the public work methods queue tasks on
 * one static single-thread executor shared by every instance, so loads, crops and saves from all
 * views run one at a time in submission order. Each task posts its result or error to a
 * main-looper handler. frameRect is the one place the frame is worked out, in image pixels: onDraw
 * maps it through the image matrix to view coordinates, while cropFrame applies it directly to a
 * freshly decoded bitmap. crop and save only wrap this view with a Uri or bitmap in a builder.
 */
package com.mitenix.neearly.widgets.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows an image with a centred square crop frame (drawn as a circle in CIRCLE_SQUARE mode),
 * crops the framed part scaled to the output size and saves bitmaps through the ContentResolver.
 * Loading, cropping and saving run off the main thread; listeners are answered on it.
 */
public class CropImageView extends ImageView {

    public enum CropMode {
        SQUARE, CIRCLE_SQUARE
    }

    /**
     * Static, so queued work from every CropImageView shares this single thread.
     */
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();

    /**
     * Listener callbacks and setImageBitmap are posted through this handler, so they run on the
     * main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Paint overlayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private CropMode cropMode = CropMode.SQUARE;
    private int minFrameSize;
    private int outputMaxWidth;
    private int outputMaxHeight;
    private int outputWidth;
    private int outputHeight;
    private int aspectRatioX = 1;
    private int aspectRatioY = 1;
    private Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.PNG;
    private int compressQuality = 100;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
        // Semi-transparent black that dims everything outside the frame in onDraw.
        overlayPaint.setColor(0x99000000);
        framePaint.setColor(Color.WHITE);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(3f);
    }

    public void setCropMode(CropMode cropMode) {
        this.cropMode = cropMode;
        invalidate();
    }

    /**
     * frameRect caps this at the smaller image side, so a large value cannot push the frame past
     * the image.
     */
    public void setMinFrameSizeInPx(int minFrameSize) {
        this.minFrameSize = minFrameSize;
    }

    /**
     * Takes effect in cropFrame only when both values are positive.
     */
    public void setOutputMaxSize(int maxWidth, int maxHeight) {
        this.outputMaxWidth = maxWidth;
        this.outputMaxHeight = maxHeight;
    }

    /**
     * Zero or less means this side is derived from outputHeight, or left at the cropped size; see
     * cropFrame.
     */
    public void setOutputWidth(int outputWidth) {
        this.outputWidth = outputWidth;
    }

    public void setOutputHeight(int outputHeight) {
        this.outputHeight = outputHeight;
    }

    /**
     * Zero or negative values keep the square frame.
     */
    public void setAspectRatio(int x, int y) {
        if (x > 0 && y > 0) {
            aspectRatioX = x;
            aspectRatioY = y;
        }
    }

    public void setCompressFormat(Bitmap.CompressFormat compressFormat) {
        this.compressFormat = compressFormat;
    }

    public void setCompressQuality(int compressQuality) {
        this.compressQuality = compressQuality;
    }

    public CropBuilder crop(Uri sourceUri) {
        return new CropBuilder(this, sourceUri);
    }

    public SaveBuilder save(Bitmap bitmap) {
        return new SaveBuilder(this, bitmap);
    }

    public void load(final Uri sourceUri, final CropCompleteListener listener) {
        // Decoding runs on the worker thread; the bitmap is handed to the view only in the posted
        // main-thread task.
        worker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final Bitmap bitmap = decode(sourceUri);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            setImageBitmap(bitmap);
                            listener.onComplete();
                        }
                    });
                } catch (final Exception e) {
                    // Any exception, including the decode failure raised in decode, reaches the
                    // listener's onError on the main thread.
                    postError(listener, e);
                }
            }
        });
    }

    public void startCrop(final Uri sourceUri, final CropBitmapListener listener) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // cropFrame reads the aspect, minimum and output settings when this task runs,
                    // not when startCrop is called.
                    final Bitmap cropped = cropFrame(decode(sourceUri));
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onSuccess(cropped);
                        }
                    });
                } catch (final Exception e) {
                    postError(listener, e);
                }
            }
        });
    }

    public void saveBitmap(final Uri uri, final Bitmap bitmap, final CropUriListener listener) {
        // Format and quality are copied at call time, so setter calls made after saveBitmap do not
        // change a save that is already queued.
        final Bitmap.CompressFormat format = compressFormat;
        final int quality = compressQuality;
        worker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    OutputStream out = getContext().getContentResolver().openOutputStream(uri);
                    try {
                        bitmap.compress(format, quality, out);
                    } finally {
                        // The stream is closed even when compress throws, and it is closed before
                        // onSuccess is posted.
                        out.close();
                    }
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onSuccess(uri);
                        }
                    });
                } catch (final Exception e) {
                    postError(listener, e);
                }
            }
        });
    }

    private Bitmap decode(Uri uri) throws Exception {
        InputStream in = getContext().getContentResolver().openInputStream(uri);
        try {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            // BitmapFactory returns null for data it cannot decode; throwing here routes that case
            // to the listener's onError.
            if (bitmap == null) {
                throw new IllegalArgumentException("Cannot decode image " + uri);
            }
            return bitmap;
        } finally {
            // Closed in finally, so a failed decode still releases the stream.
            in.close();
        }
    }

    private void postError(final CropErrorListener listener, final Exception e) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onError(e);
            }
        });
    }

    /**
     * The frame is the largest centred rectangle of the aspect ratio, never smaller than the
     * minimum frame size where the image allows it.
     */
    private RectF frameRect(int width, int height) {
        // Starts from the full width and takes the matching height. For example, a 400x300 image
        // with ratio 1:1 gives frameH 400, which is more than 300, so the frame becomes 300x300 at
        // left 50, top 0. With ratio 16:9 the frame is 400x225 at top 37.5.
        float frameW = width;
        float frameH = width * (float) aspectRatioY / aspectRatioX;
        if (frameH > height) {
            frameH = height;
            frameW = height * (float) aspectRatioX / aspectRatioY;
        }
        // The minimum is never larger than the smaller image side, so each frame side stays inside
        // the image. Raising only one side to the minimum can change the aspect ratio.
        float min = Math.min(minFrameSize, Math.min(width, height));
        frameW = Math.max(frameW, min);
        frameH = Math.max(frameH, min);
        float left = (width - frameW) / 2f;
        float top = (height - frameH) / 2f;
        return new RectF(left, top, left + frameW, top + frameH);
    }

    private Bitmap cropFrame(Bitmap source) {
        RectF frame = frameRect(source.getWidth(), source.getHeight());
        // The frame is rounded to whole pixels, and Math.min keeps the requested size within the
        // source bitmap.
        int w = Math.round(frame.width());
        int h = Math.round(frame.height());
        Bitmap cropped = Bitmap.createBitmap(source, Math.round(frame.left), Math.round(frame.top),
                Math.min(w, source.getWidth()), Math.min(h, source.getHeight()));

        int targetW = cropped.getWidth();
        int targetH = cropped.getHeight();
        // If both sizes are set, the output takes exactly that size and the ratio may change. If
        // only one is set, the other follows the crop's ratio: a 300x200 crop with outputWidth 150
        // gives targetH round(150*200/300) = 100.
        if (outputWidth > 0 && outputHeight > 0) {
            targetW = outputWidth;
            targetH = outputHeight;
        } else if (outputWidth > 0) {
            targetH = Math.round(outputWidth * (float) targetH / targetW);
            targetW = outputWidth;
        } else if (outputHeight > 0) {
            targetW = Math.round(outputHeight * (float) targetW / targetH);
            targetH = outputHeight;
        }
        if (outputMaxWidth > 0 && outputMaxHeight > 0) {
            // The scale is capped at 1, so the max size only shrinks the output. For example,
            // 1000x500 with a 400x400 maximum gives scale min(0.4, 0.8) = 0.4, so the output is
            // 400x200. max(1, ...) keeps each side at least one pixel.
            float scale = Math.min(1f, Math.min(outputMaxWidth / (float) targetW, outputMaxHeight / (float) targetH));
            targetW = Math.max(1, Math.round(targetW * scale));
            targetH = Math.max(1, Math.round(targetH * scale));
        }
        // Skips rescaling when no output or max size changed the cropped dimensions.
        if (targetW == cropped.getWidth() && targetH == cropped.getHeight()) {
            return cropped;
        }
        return Bitmap.createScaledBitmap(cropped, targetW, targetH, true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (getDrawable() == null) {
            return;
        }
        // The frame is computed in the drawable's own pixels, mapped through the image matrix set
        // up by FIT_CENTER, then shifted by the padding, because that matrix is relative to the
        // padded content area.
        RectF frame = frameRect(getDrawable().getIntrinsicWidth(), getDrawable().getIntrinsicHeight());
        getImageMatrix().mapRect(frame);
        frame.offset(getPaddingLeft(), getPaddingTop());

        Path outside = new Path();
        // Under even-odd filling, the area inside both the view rectangle and the frame is left
        // unfilled, so only the surroundings of the frame are dimmed.
        outside.setFillType(Path.FillType.EVEN_ODD);
        outside.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        if (cropMode == CropMode.CIRCLE_SQUARE) {
            outside.addOval(frame, Path.Direction.CW);
            canvas.drawPath(outside, overlayPaint);
            canvas.drawOval(frame, framePaint);
        } else {
            outside.addRect(frame, Path.Direction.CW);
            canvas.drawPath(outside, overlayPaint);
            canvas.drawRect(frame, framePaint);
        }
    }
}
