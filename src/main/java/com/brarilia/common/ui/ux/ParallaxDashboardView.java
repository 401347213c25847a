/*
 * Base container for a dashboard whose content scrolls in an IOverscrollable view. While
 * scrolling, it moves a top background view at half the scroll speed and hides the notification
 * bar and toolbar once scrolled past their height. Subclasses look up their views in initializeUI,
 * which runs from onFinishInflate, and can fill ViewStubs with inflateViewStub. initParallax reads
 * mOverscrollableView and mBottomOverscrollBackgroundView, so both must be set before it runs.
 * Scroll positions arrive through the IOnScrollListener methods.
 */
package com.brarilia.common.ui.ux;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewStub;
import android.widget.RelativeLayout;

public abstract class ParallaxDashboardView extends RelativeLayout implements IOnScrollListener {

    /**
     * The background moves 0.5 px for each pixel scrolled, which gives the parallax lag.
     */
    protected static final float PARALLAX_MULTIPLIER = 0.5f;
    /**
     * Makes the bottom background 10% taller than the maximum overscroll distance.
     */
    protected static final float ADJUSTMENT = 1.1f;

    protected View mTopOverscrollBackgroundView;
    protected View mBottomOverscrollBackgroundView;
    protected IOverscrollable mOverscrollableView;
    protected View mNotificationBarView;
    protected View mToolbarView;

    protected int mScreenHeight;
    protected int mThreshold;
    protected float mBackgroundViewInitialTranslationY = 0;
    /**
     * Both flags start false, so both bars hide on scroll until the setters say otherwise.
     */
    private boolean mStickyToolbar;
    private boolean mStickyNotificationBar;

    public ParallaxDashboardView(Context context) {
        super(context);
    }

    public ParallaxDashboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        initializeUI();

        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        mScreenHeight = displayMetrics.heightPixels;
    }

    @Override
    public void onScrollChanged(View scrollView, int left, int top, int oldLeft, int oldTop) {
        // we move the background view upward if we scroll downwards and vice-versa
        setTranslationY(mTopOverscrollBackgroundView,
                mBackgroundViewInitialTranslationY - top * PARALLAX_MULTIPLIER);

        if (!mStickyNotificationBar) {
            // The notification bar becomes GONE, giving up its space, while the toolbar below
            // becomes INVISIBLE and keeps its space.
            updateNonStickyViewVisibility(mNotificationBarView, top, true);
        }
        if (!mStickyToolbar) {
            updateNonStickyViewVisibility(mToolbarView, top, false);
        }
    }

    @Override
    public void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        // Shown only when mThreshold is positive and the scroll is past the top; while mThreshold
        // stays 0, the bottom background stays invisible.
        boolean showBottomBackground = mThreshold > 0 && scrollY > 0;
        mBottomOverscrollBackgroundView.setVisibility(showBottomBackground ? VISIBLE : INVISIBLE);
    }

    protected abstract void initializeUI();

    public abstract void inflateInnerLayouts(int contentLayoutRes,
            int headerLayoutRes, int headerBackgroundLayoutRes,
            int toolbarLayoutRes, int notificationBarLayoutRes);

    public abstract void resetScroll();

    protected View inflateViewStub(int viewStubId, int layoutRes) {
        View containerView = null;
        // -1 means no layout for this slot; null is also returned when no stub with that id is
        // found.
        if (layoutRes != -1) {
            ViewStub viewStub = findViewById(viewStubId);
            if (viewStub != null) {
                viewStub.setLayoutResource(layoutRes);
                containerView = viewStub.inflate();
            }
        }
        return containerView;
    }

    protected void initParallax() {
        int maximumOverscrollDistance = mOverscrollableView.getMaxOverscrollDistance();
        RelativeLayout.LayoutParams bottomBackgroundParams = (RelativeLayout.LayoutParams)
                mBottomOverscrollBackgroundView.getLayoutParams();
        // Example: a maximum overscroll of 100 px gives a height of 110 px.
        bottomBackgroundParams.height = (int) (maximumOverscrollDistance * ADJUSTMENT);
        mBottomOverscrollBackgroundView.setLayoutParams(bottomBackgroundParams);
        if (mTopOverscrollBackgroundView != null) {
            // Moves the background up by half the maximum overscroll from its current translation.
            // With a maximum of 100, initial becomes t - 50, and a full top overscroll (top -100)
            // brings it back to t - 50 + 50 = t. A second call would subtract again.
            mBackgroundViewInitialTranslationY = getTranslationY(mTopOverscrollBackgroundView);
            mBackgroundViewInitialTranslationY -=
                    mOverscrollableView.getMaxOverscrollDistance() * ParallaxDashboardView
                            .PARALLAX_MULTIPLIER;
            setTranslationY(mTopOverscrollBackgroundView, mBackgroundViewInitialTranslationY);
        }
    }

    protected void setTranslationY(View view, float value) {
        if (view != null) {
            view.setTranslationY(value);
        }
    }

    protected float getTranslationY(View view) {
        return view != null ? view.getTranslationY() : 0f;
    }

    protected void updateNonStickyViewVisibility(View view, int top, boolean goneInsteadHidden) {
        if (view == null) {
            return;
        }

        int visibility = goneInsteadHidden ? View.GONE : View.INVISIBLE;
        // Example: a 56 px toolbar hides at top 60 and comes back at top 40, but only if this
        // class was the one that hid it.
        if (top > view.getHeight()) {
            setViewVisibilityFromHere(view, visibility);
        } else if (isViewSetHiddenFromHere(view)) {
            setViewVisibilityFromHere(view, View.VISIBLE);
        }
    }

    /**
     * Writes the visibility into the view's tag as a record that this class changed it; a view
     * passed here should not use its tag for anything else.
     */
    private void setViewVisibilityFromHere(View view, int visibility) {
        if (view.getVisibility() != visibility) {
            view.setVisibility(visibility);
            view.setTag(visibility);
        }
    }

    /**
     * A tag that is set but is not an Integer makes this cast throw ClassCastException.
     */
    private boolean isViewSetHiddenFromHere(View view) {
        Integer state = (Integer) view.getTag();
        return state != null && (state == View.INVISIBLE || state == View.GONE);
    }

    /**
     * True keeps the toolbar shown whatever the scroll position.
     */
    public void setToolbarStickiness(boolean isNonOverscrollableToolbar) {
        this.mStickyToolbar = isNonOverscrollableToolbar;
    }

    public void setNotificationBarStickiness(boolean isNonOverscrollableNotificationBar) {
        this.mStickyNotificationBar = isNonOverscrollableNotificationBar;
    }

    public int getMaxOverscrollDistance() {
        return mOverscrollableView.getMaxOverscrollDistance();
    }

    public void scrollToViewId(int viewId) {
        mOverscrollableView.scrollToViewId(viewId);
    }

    public float getParallaxMultiplier() {
        return PARALLAX_MULTIPLIER;
    }
}
