// Stand-in for SmartRefreshLayout 1.x's listener.OnRefreshListener, written for this app from its
// callers.
package com.scwang.smartrefresh.layout.listener;

import com.scwang.smartrefresh.layout.api.RefreshLayout;

/**
 * Told once each time a pull is released past the refresh threshold.
 */
public interface OnRefreshListener {

    void onRefresh(RefreshLayout refreshLayout);
}
