// Stand-in for SmartRefreshLayout 1.x's internal.ArrowDrawable, written for this app from its
// callers.
package com.scwang.smartrefresh.layout.internal;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * A plain downward arrow (a shaft with a two-stroke head) filling the drawable's bounds. Rotating
 * the view that holds it by 180 degrees turns it upward.
 */
public class ArrowDrawable extends Drawable {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    public ArrowDrawable() {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setColor(0xff666666);
    }

    public void setColor(int color) {
        paint.setColor(color);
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
        paint.setStrokeWidth(stroke);

        float centerX = bounds.exactCenterX();
        float top = bounds.exactCenterY() - size / 2f + stroke;
        float bottom = bounds.exactCenterY() + size / 2f - stroke;
        float headSize = size / 3f;

        path.reset();
        path.moveTo(centerX, top);
        path.lineTo(centerX, bottom);
        path.moveTo(centerX - headSize, bottom - headSize);
        path.lineTo(centerX, bottom);
        path.lineTo(centerX + headSize, bottom - headSize);
        canvas.drawPath(path, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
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
