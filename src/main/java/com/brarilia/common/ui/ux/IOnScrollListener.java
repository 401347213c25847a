package com.brarilia.common.ui.ux;

import android.view.View;

/**
 * Told of every scroll and overscroll of an {@link IOverscrollable} view.
 */
public interface IOnScrollListener {

    void onScrollChanged(View scrollView, int left, int top, int oldLeft, int oldTop);

    void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY);
}
