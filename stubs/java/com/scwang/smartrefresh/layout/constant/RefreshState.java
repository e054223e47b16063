// Stand-in for SmartRefreshLayout 1.x's constant.RefreshState, written for this app from its
// callers; only the pull-to-refresh states are driven by the stand-in layout.
package com.scwang.smartrefresh.layout.constant;

/**
 * The states a refresh layout moves through. The stand-in layout uses None, PullDownToRefresh,
 * ReleaseToRefresh, RefreshReleased, Refreshing and RefreshFinish; the others exist so headers
 * can switch on them.
 */
public enum RefreshState {
    /**
     * Fewer values than the library's enum, so ordinals differ from it.
     */
    None,
    PullDownToRefresh,
    ReleaseToRefresh,
    ReleaseToTwoLevel,
    RefreshReleased,
    Refreshing,
    Loading,
    RefreshFinish
}
