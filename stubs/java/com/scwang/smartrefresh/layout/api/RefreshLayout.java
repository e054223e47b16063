// Stand-in for SmartRefreshLayout 1.x's api.RefreshLayout, written for this app from its callers.
package com.scwang.smartrefresh.layout.api;

import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

/**
 * The calls the app makes on a pull-to-refresh layout. Setters return the layout for chaining.
 */
public interface RefreshLayout {

    /**
     * Replaces the header shown above the content.
     */
    RefreshLayout setRefreshHeader(RefreshHeader header);

    /**
     * Kept for the callers; the stand-in has no footer, so loading more never happens.
     */
    RefreshLayout setEnableLoadMore(boolean enabled);

    /**
     * Kept for the callers; the stand-in has no footer, so loading more never happens.
     */
    RefreshLayout setEnableAutoLoadMore(boolean enabled);

    /**
     * A disabled layout ignores pulls and never refreshes.
     */
    RefreshLayout setEnableRefresh(boolean enabled);

    /**
     * Ends a running refresh and hides the header; does nothing when no refresh is running.
     */
    RefreshLayout finishRefresh();

    RefreshLayout setOnRefreshListener(OnRefreshListener listener);
}
