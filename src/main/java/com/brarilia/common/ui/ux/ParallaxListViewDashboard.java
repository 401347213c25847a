/*
 * A dashboard whose scrolling body is a ListView. The header layout becomes the list's header row
 * and the content layout its footer, with adapter rows between them. initializeUI creates an
 * OverscrollListView and stores it as the base class's overscrollable view. inflateInnerLayouts
 * uses that list, so it can run only after initializeUI; it adds the header and footer, fills the
 * stubs, and calls initParallax. OverscrollListView turns the list's item-based scrolling into a
 * pixel offset, caps overscroll at a fixed distance and forwards both to its listener.
 */
package com.brarilia.common.ui.ux;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.brarilia.common.R;

/**
 * Dashboard over a list: the header layout is the list's header row and the content layout its
 * footer, the rows come from the adapter the screen sets on {@link #getListView()}.
 */
public class ParallaxListViewDashboard extends ParallaxDashboardView {

    private OverscrollListView mListView;

    public ParallaxListViewDashboard(Context context) {
        super(context);
    }

    public ParallaxListViewDashboard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void initializeUI() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_parallax_list_dashboard, this, true);
        // Overscroll is capped at the double crouton size, in pixels.
        mListView = new OverscrollListView(getContext(),
                getResources().getDimensionPixelSize(R.dimen.double_crouton_size));
        // Index 1 puts the list after the layout's first child, so it is drawn above that child
        // and below any later ones.
        addView(mListView, 1, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mOverscrollableView = mListView;
        mBottomOverscrollBackgroundView = findViewById(R.id.px_bottom_overscroll_background);
        mListView.setOnScrollListener(this);
    }

    @Override
    public void inflateInnerLayouts(int contentLayoutRes, int headerLayoutRes,
            int headerBackgroundLayoutRes, int toolbarLayoutRes, int notificationBarLayoutRes) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // -1 leaves that slot empty. Rows are inflated with the list as parent so they get the
        // list's layout params without being attached yet.
        if (headerLayoutRes != -1) {
            mListView.addHeaderView(inflater.inflate(headerLayoutRes, mListView, false));
        }
        if (contentLayoutRes != -1) {
            mListView.addFooterView(inflater.inflate(contentLayoutRes, mListView, false));
        }
        // The background, toolbar and notification bar come from stubs outside the list, so they
        // do not scroll with its rows.
        mTopOverscrollBackgroundView = inflateViewStub(R.id.px_stub_header_background, headerBackgroundLayoutRes);
        mToolbarView = inflateViewStub(R.id.px_stub_toolbar, toolbarLayoutRes);
        mNotificationBarView = inflateViewStub(R.id.px_stub_notification_bar, notificationBarLayoutRes);
        // Runs last, after every field set above holds its view.
        initParallax();
    }

    @Override
    public void resetScroll() {
        // Jumps without animation to position 0, which is the header row when one was added.
        mListView.setSelection(0);
    }

    public ListView getListView() {
        return mListView;
    }

    /**
     * ListView reporting its scroll offset (pixels above the first row) and overscrolls.
     */
    static class OverscrollListView extends ListView implements IOverscrollable, AbsListView.OnScrollListener {

        private final int mMaxOverscrollDistance;
        private IOnScrollListener mListener;
        /**
         * The offset reported last; a new offset is reported only when it differs from this one.
         */
        private int mLastTop;

        OverscrollListView(Context context, int maxOverscrollDistance) {
            super(context);
            mMaxOverscrollDistance = maxOverscrollDistance;
            // Overscroll is allowed even when the content fits inside the list.
            setOverScrollMode(OVER_SCROLL_ALWAYS);
            // The list listens to its own scroll callbacks, and onScroll converts them into pixel
            // offsets for mListener.
            super.setOnScrollListener(this);
        }

        @Override
        public int getMaxOverscrollDistance() {
            return mMaxOverscrollDistance;
        }

        @Override
        public void setOnScrollListener(IOnScrollListener listener) {
            mListener = listener;
        }

        @Override
        public void scrollToViewId(int viewId) {
            // Searches only the rows attached as children. If the wanted view's row is off screen,
            // it is not found and nothing scrolls.
            for (int i = 0; i < getChildCount(); i++) {
                if (getChildAt(i).findViewById(viewId) != null) {
                    // Child i is at adapter position first visible + i: child 2 with first visible
                    // 10 scrolls to position 12, counting header rows.
                    smoothScrollToPosition(getFirstVisiblePosition() + i);
                    return;
                }
            }
        }

        @Override
        protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX,
                int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
            // Replaces only the vertical overscroll limit with the fixed distance; the horizontal
            // limit passes through unchanged.
            return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY,
                    maxOverScrollX, mMaxOverscrollDistance, isTouchEvent);
        }

        @Override
        protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
            super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
            // Forwarded after the list has applied the overscroll.
            if (mListener != null) {
                mListener.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            View first = getChildAt(0);
            // An empty list has no row to measure, and without a listener there is no one to
            // report to.
            if (first == null || mListener == null) {
                return;
            }
            // Rows above the first visible one are counted at its height.
            int top = firstVisibleItem * first.getHeight() - first.getTop();
            // For example, first visible item 3, rows 100 px tall and the first row's top at -40
            // give 3*100+40 = 340. The listener gets the new and old offsets, with both left
            // values 0.
            if (top != mLastTop) {
                mListener.onScrollChanged(this, 0, top, 0, mLastTop);
                mLastTop = top;
            }
        }
    }
}
