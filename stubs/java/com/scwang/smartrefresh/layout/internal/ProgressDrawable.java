// Stand-in for SmartRefreshLayout 1.x's internal.ProgressDrawable, written for this app from its
// callers.
package com.scwang.smartrefresh.layout.internal;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * A plain spinner: twelve spokes around the centre, fading from faint to the full colour. It does
 * not animate by itself; the header rotates the view that holds it while refreshing.
 */
public class ProgressDrawable extends Drawable {

    private static final int SPOKES = 12;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int color = 0xff666666;
    private int alpha = 255;

    public ProgressDrawable() {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setColor(int color) {
        this.color = color;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        int size = Math.min(bounds.width(), bounds.height());
        if (size <= 0) {
            return;
        }
        float stroke = Math.max(1f, size / 10f);
        float outer = size / 2f - stroke;
        float inner = outer / 2f;
        paint.setStrokeWidth(stroke);
        paint.setColor(color);

        int save = canvas.save();
        canvas.translate(bounds.exactCenterX(), bounds.exactCenterY());
        for (int i = 0; i < SPOKES; i++) {
            // The spoke drawn last (i == SPOKES - 1) is the most opaque, so the spinner has a head.
            int spokeAlpha = alpha * (i + 1) / SPOKES;
            paint.setAlpha(Color.alpha(color) * spokeAlpha / 255);
            canvas.drawLine(0, -inner, 0, -outer, paint);
            canvas.rotate(360f / SPOKES);
        }
        canvas.restoreToCount(save);
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
