package com.brarilia.common.ui.ux;

/**
 * A scrolling view that can be pulled past its edges by up to a maximum distance.
 */
public interface IOverscrollable {

    int getMaxOverscrollDistance();

    void setOnScrollListener(IOnScrollListener listener);

    void scrollToViewId(int viewId);
}
