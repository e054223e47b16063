// Stand-in for SmartRefreshLayout 1.x's internal.InternalClassics, written for this app from its
// callers.
package com.scwang.smartrefresh.layout.internal;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * Base of the classic headers: a row, centred and at least 60dp high, holding an arrow shown
 * while pulling and a spinner shown while refreshing. Subclasses drive the arrow from
 * onStateChanged; the stand-in SmartRefreshLayout drives the spinner through
 * {@link #setRefreshingShown(boolean)}.
 *
 * @param <T> the subclass, returned by the setters for chaining
 */
public abstract class InternalClassics<T extends InternalClassics<T>> extends LinearLayout {

    private static final int HEIGHT_DP = 60;
    private static final int ICON_DP = 20;

    // One turn a second; the turn count bounds the animation so nothing runs forever.
    private static final int SPIN_TURNS = 120;
    /**
     * After 120 turns, two minutes, the spinner stops, unlike the library's, which keeps turning
     * until the refresh ends.
     */
    private static final long SPIN_DURATION_MS = SPIN_TURNS * 1000L;

    protected ImageView mArrowView;
    protected ImageView mProgressView;

    public InternalClassics(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        setMinimumHeight(dp(HEIGHT_DP));

        int icon = dp(ICON_DP);

        mArrowView = new ImageView(context);
        mArrowView.setImageDrawable(new ArrowDrawable());
        addView(mArrowView, new LayoutParams(icon, icon));

        mProgressView = new ImageView(context);
        mProgressView.setImageDrawable(new ProgressDrawable());
        mProgressView.setVisibility(GONE);
        addView(mProgressView, new LayoutParams(icon, icon));
    }

    /**
     * The header's view is the header itself.
     */
    public View getView() {
        return this;
    }

    @SuppressWarnings("unchecked")
    public T setArrowDrawable(Drawable drawable) {
        mArrowView.setImageDrawable(drawable);
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T setProgressDrawable(Drawable drawable) {
        mProgressView.setImageDrawable(drawable);
        return (T) this;
    }

    /**
     * Called by the stand-in SmartRefreshLayout after each state change: shows and spins the
     * progress view while a refresh runs, and hides it otherwise. The arrow is left to the
     * subclass.
     */
    public void setRefreshingShown(boolean refreshing) {
        mProgressView.animate().cancel();
        mProgressView.setRotation(0);
        if (refreshing) {
            mProgressView.setVisibility(VISIBLE);
            mProgressView.animate()
                    .rotation(360f * SPIN_TURNS)
                    .setDuration(SPIN_DURATION_MS)
                    .setInterpolator(new LinearInterpolator());
        } else {
            mProgressView.setVisibility(GONE);
        }
    }

    private int dp(int value) {
        return Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics()));
    }
}
