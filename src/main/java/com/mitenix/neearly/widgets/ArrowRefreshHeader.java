/*
 * Pull-to-refresh header for the SmartRefreshLayout library that reuses its classic arrow and
 * progress drawables, tints both with one color and animates the arrow as the refresh state
 * changes.
 */
package com.mitenix.neearly.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.scwang.smartrefresh.layout.api.RefreshHeader;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.constant.RefreshState;
import com.scwang.smartrefresh.layout.internal.ArrowDrawable;
import com.scwang.smartrefresh.layout.internal.InternalClassics;
import com.scwang.smartrefresh.layout.internal.ProgressDrawable;

public class ArrowRefreshHeader extends InternalClassics<ArrowRefreshHeader> implements RefreshHeader {

    public ArrowRefreshHeader(Context context) {
        this(context, null, 0);
    }

    public ArrowRefreshHeader(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        ArrowDrawable arrowDrawable = new ArrowDrawable();
        // The arrow and the spinner share the same color value, so change both together.
        arrowDrawable.setColor(0xffe56c54);
        setArrowDrawable(arrowDrawable);

        ProgressDrawable progressDrawable = new ProgressDrawable();
        progressDrawable.setColor(0xffe56c54);
        setProgressDrawable(progressDrawable);
    }

    @Override
    public void onStateChanged(RefreshLayout refreshLayout, RefreshState oldState, RefreshState newState) {
        View arrowView = mArrowView;
        switch (newState) {
            // No break here: pulling down shows the arrow and then falls through to rotate it back
            // to 0, undoing the release-position turn.
            case PullDownToRefresh:
                arrowView.setVisibility(View.VISIBLE);
            case ReleaseToTwoLevel:
                arrowView.animate().rotation(0);
                break;
            case ReleaseToRefresh:
                // Past the release threshold the arrow turns 180 degrees to signal that letting go
                // will refresh.
                arrowView.animate().rotation(180);
                break;
            case Refreshing:
            case RefreshReleased:
            case Loading:
                arrowView.setVisibility(View.GONE);
                break;
        }
    }
}
