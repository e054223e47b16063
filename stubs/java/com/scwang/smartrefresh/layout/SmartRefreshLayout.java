// Stand-in for SmartRefreshLayout 1.x's SmartRefreshLayout, written for this app from its callers:
// a small pull-to-refresh container with no animations and no load-more footer.
package com.scwang.smartrefresh.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.scwang.smartrefresh.layout.api.RefreshHeader;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.constant.RefreshState;
import com.scwang.smartrefresh.layout.internal.InternalClassics;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

/**
 * Wraps one content child and shows the header above it. A downward drag that starts while the
 * content cannot scroll up moves the content down by the drag distance and goes through
 * PullDownToRefresh and, past the threshold (the header's height, or 60dp before layout),
 * ReleaseToRefresh. Releasing past the threshold goes to RefreshReleased and then Refreshing,
 * telling the listener once; releasing below it goes back to None. finishRefresh() goes through
 * RefreshFinish back to None and hides the header.
 */
public class SmartRefreshLayout extends FrameLayout implements RefreshLayout {

    private static final int DEFAULT_THRESHOLD_DP = 60;

    // Beyond the threshold the content follows the finger at this fraction of the distance.
    private static final float OVER_PULL_RATE = 0.5f;

    private final int touchSlop;
    private final int defaultThreshold;

    private RefreshHeader refreshHeader;
    private View contentView;
    private OnRefreshListener onRefreshListener;

    private boolean enableRefresh = true;

    private RefreshState state = RefreshState.None;

    // Touch tracking: set on ACTION_DOWN, dragging once a pull has been recognised.
    private boolean touchTracked;
    private boolean dragging;
    private float downX;
    private float downY;

    // How far the content is currently moved down, in pixels.
    private float offset;

    public SmartRefreshLayout(Context context) {
        this(context, null);
    }

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        defaultThreshold = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                DEFAULT_THRESHOLD_DP, context.getResources().getDisplayMetrics()));
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        findContentView();
    }

    // RefreshLayout

    @Override
    public RefreshLayout setRefreshHeader(RefreshHeader header) {
        if (refreshHeader != null && refreshHeader.getView().getParent() == this) {
            removeView(refreshHeader.getView());
        }
        // The content is looked up before the header is added, so it is never the header.
        findContentView();
        refreshHeader = header;
        if (header != null) {
            View headerView = header.getView();
            ViewParent oldParent = headerView.getParent();
            if (oldParent instanceof ViewGroup) {
                ((ViewGroup) oldParent).removeView(headerView);
            }
            addView(headerView, 0, new LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT, Gravity.TOP));
        }
        applyOffset();
        return this;
    }

    /** This stand-in has no load-more footer, so there is nothing to switch. */
    @Override
    public RefreshLayout setEnableLoadMore(boolean enabled) {
        return this;
    }

    /** This stand-in has no load-more footer, so there is nothing to switch. */
    @Override
    public RefreshLayout setEnableAutoLoadMore(boolean enabled) {
        return this;
    }

    @Override
    public RefreshLayout setEnableRefresh(boolean enabled) {
        enableRefresh = enabled;
        if (!enabled && dragging) {
            cancelDrag();
        }
        return this;
    }

    @Override
    public RefreshLayout finishRefresh() {
        if (state == RefreshState.Refreshing || state == RefreshState.RefreshReleased) {
            // RefreshFinish and None come in the same call here; the library stays in
            // RefreshFinish for the header's finish animation before going back to None.
            setState(RefreshState.RefreshFinish);
            setOffset(0);
            setState(RefreshState.None);
        }
        return this;
    }

    @Override
    public RefreshLayout setOnRefreshListener(OnRefreshListener listener) {
        onRefreshListener = listener;
        return this;
    }

    // Touch handling

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!canStartPull()) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startTracking(ev);
                return false;
            case MotionEvent.ACTION_MOVE:
                return dragging || tryStartDrag(ev);
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touchTracked = false;
                return false;
            default:
                return dragging;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Reached when no child took the down (say, a content with nothing clickable);
                // claiming it is what lets the following moves arrive here.
                if (!canStartPull()) {
                    return super.onTouchEvent(ev);
                }
                startTracking(ev);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!touchTracked) {
                    return super.onTouchEvent(ev);
                }
                if (!dragging) {
                    tryStartDrag(ev);
                } else {
                    dragTo(ev.getY() - downY);
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (!touchTracked) {
                    return super.onTouchEvent(ev);
                }
                if (dragging) {
                    dragTo(ev.getY() - downY);
                    release();
                }
                touchTracked = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (!touchTracked) {
                    return super.onTouchEvent(ev);
                }
                if (dragging) {
                    cancelDrag();
                }
                touchTracked = false;
                return true;
            default:
                return touchTracked || super.onTouchEvent(ev);
        }
    }

    private boolean canStartPull() {
        return enableRefresh && (dragging || state == RefreshState.None);
    }

    private void startTracking(MotionEvent ev) {
        touchTracked = true;
        dragging = false;
        downX = ev.getX();
        downY = ev.getY();
    }

    /**
     * Starts a pull when the finger has moved down past the touch slop, more down than sideways,
     * and the content is at its top. The same move already moves the content.
     */
    private boolean tryStartDrag(MotionEvent ev) {
        if (!touchTracked) {
            return false;
        }
        float dy = ev.getY() - downY;
        float dx = ev.getX() - downX;
        if (dy <= touchSlop || dy <= Math.abs(dx) || contentCanScrollUp()) {
            return false;
        }
        dragging = true;
        ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(true);
        }
        dragTo(dy);
        return true;
    }

    private boolean contentCanScrollUp() {
        View content = findContentView();
        return content != null && content.canScrollVertically(-1);
    }

    /**
     * Moves the content to follow a drag of dy pixels from the down position and updates the
     * pull state.
     */
    private void dragTo(float dy) {
        float threshold = getThreshold();
        float pulled = Math.max(0, dy);
        if (pulled > threshold) {
            // The content follows the finger one to one up to the threshold in this stub; the
            // library damps the whole pull by its drag rate, 0.5 by default.
            setOffset(threshold + (pulled - threshold) * OVER_PULL_RATE);
        } else {
            setOffset(pulled);
        }
        if (pulled <= 0) {
            setState(RefreshState.None);
            return;
        }
        // A pull always starts with PullDownToRefresh, even when one move jumps past the
        // threshold, so headers can reset themselves there.
        if (state == RefreshState.None) {
            setState(RefreshState.PullDownToRefresh);
        }
        setState(pulled >= threshold ? RefreshState.ReleaseToRefresh
                : RefreshState.PullDownToRefresh);
    }

    private void release() {
        dragging = false;
        if (state == RefreshState.ReleaseToRefresh) {
            setOffset(getThreshold());
            // RefreshReleased, Refreshing and the listener call all come at once here; the library
            // animates the header into place before Refreshing and the listener call.
            setState(RefreshState.RefreshReleased);
            setState(RefreshState.Refreshing);
            if (onRefreshListener != null) {
                onRefreshListener.onRefresh(this);
            }
        } else {
            setOffset(0);
            setState(RefreshState.None);
        }
    }

    private void cancelDrag() {
        dragging = false;
        touchTracked = false;
        setOffset(0);
        setState(RefreshState.None);
    }

    // State and layout

    private void setState(RefreshState newState) {
        RefreshState oldState = state;
        if (oldState == newState) {
            return;
        }
        state = newState;
        if (refreshHeader != null) {
            View headerView = refreshHeader.getView();
            headerView.setVisibility(newState == RefreshState.None ? INVISIBLE : VISIBLE);
            refreshHeader.onStateChanged(this, oldState, newState);
            if (headerView instanceof InternalClassics) {
                ((InternalClassics<?>) headerView).setRefreshingShown(
                        newState == RefreshState.Refreshing);
            }
        }
    }

    private void setOffset(float newOffset) {
        offset = newOffset;
        applyOffset();
    }

    /**
     * Moves the content down by the offset and keeps the header's bottom edge on the content's
     * top edge, so the header is above the top (and clipped away) at offset 0.
     */
    private void applyOffset() {
        View content = findContentView();
        if (content != null) {
            content.setTranslationY(offset);
        }
        if (refreshHeader != null) {
            View headerView = refreshHeader.getView();
            headerView.setTranslationY(offset - headerView.getHeight());
            if (state == RefreshState.None) {
                headerView.setVisibility(INVISIBLE);
            }
        }
    }

    private float getThreshold() {
        if (refreshHeader != null && refreshHeader.getView().getHeight() > 0) {
            return refreshHeader.getView().getHeight();
        }
        return defaultThreshold;
    }

    private View findContentView() {
        if (contentView != null && contentView.getParent() == this) {
            return contentView;
        }
        contentView = null;
        View headerView = refreshHeader != null ? refreshHeader.getView() : null;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != headerView) {
                contentView = child;
                break;
            }
        }
        return contentView;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The header's height is known only now.
        applyOffset();
    }
}
