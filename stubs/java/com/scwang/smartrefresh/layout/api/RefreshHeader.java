// Stand-in for SmartRefreshLayout 1.x's api.RefreshHeader, written for this app from its callers.
package com.scwang.smartrefresh.layout.api;

import android.view.View;

import com.scwang.smartrefresh.layout.constant.RefreshState;

/**
 * A header shown above the content while it is pulled down or refreshing.
 */
public interface RefreshHeader {

    /**
     * The view the layout places above its content.
     */
    View getView();

    /**
     * Called on the main thread each time the layout's state changes.
     */
    void onStateChanged(RefreshLayout refreshLayout, RefreshState oldState, RefreshState newState);
}
