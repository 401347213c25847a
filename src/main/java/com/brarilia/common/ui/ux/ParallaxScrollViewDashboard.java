/*
 * A dashboard whose scrolling body is the ParallaxScrollView in its layout. initializeUI stores
 * that scroll view as the base class's overscrollable view and has it report its scrolls to this
 * dashboard. inflateInnerLayouts then fills five view stubs, keeps the header background, toolbar
 * and notification bar in base-class fields, and finishes with initParallax.
 */
package com.brarilia.common.ui.ux;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import com.brarilia.common.R;

/**
 * Dashboard over a {@link ParallaxScrollView}: header and content scroll together, the header
 * background moves at half speed behind them, toolbar and notification bar sit on top.
 */
public class ParallaxScrollViewDashboard extends ParallaxDashboardView {

    public ParallaxScrollViewDashboard(Context context) {
        super(context);
    }

    public ParallaxScrollViewDashboard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void initializeUI() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_parallax_scroll_dashboard, this, true);
        ParallaxScrollView scrollView = findViewById(R.id.px_scroll_view);
        mOverscrollableView = scrollView;
        mBottomOverscrollBackgroundView = findViewById(R.id.px_bottom_overscroll_background);
        scrollView.setOnScrollListener(this);
    }

    @Override
    public void inflateInnerLayouts(int contentLayoutRes, int headerLayoutRes,
            int headerBackgroundLayoutRes, int toolbarLayoutRes, int notificationBarLayoutRes) {
        // The content and header views are not kept; only the three views below are stored.
        inflateViewStub(R.id.px_stub_content, contentLayoutRes);
        inflateViewStub(R.id.px_stub_header, headerLayoutRes);
        mTopOverscrollBackgroundView = inflateViewStub(R.id.px_stub_header_background, headerBackgroundLayoutRes);
        mToolbarView = inflateViewStub(R.id.px_stub_toolbar, toolbarLayoutRes);
        mNotificationBarView = inflateViewStub(R.id.px_stub_notification_bar, notificationBarLayoutRes);
        initParallax();
    }

    /**
     * Jumps back to the top left without animation. The cast holds because initializeUI stored a
     * ParallaxScrollView.
     */
    @Override
    public void resetScroll() {
        ((ParallaxScrollView) mOverscrollableView).scrollTo(0, 0);
    }
}
