/*
 * Scroll view that makes its top section at least half the display height. After the normal
 * measure pass it checks its single container child, which must hold exactly two ViewGroups. If
 * the top one measured shorter than half the display, it measures the container, top and bottom
 * again with exact heights. Overscroll, bounce-back and scroll reporting come from
 * ElasticScrollView.
 */
package com.brarilia.common.ui.ux;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.ViewGroup;

public class ParallaxScrollView extends ElasticScrollView{
    /**
     * Reused on every measure pass instead of being allocated each time.
     */
    DisplayMetrics mDisplayMetrics = new DisplayMetrics();

    public ParallaxScrollView(Context context) {
        super(context);
    }

    public ParallaxScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ParallaxScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Runs first so the container's children already have measured heights to compare.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        ((Activity) getContext()).getWindowManager().getDefaultDisplay()
                .getMetrics(mDisplayMetrics);
        int halfScreenHeight = mDisplayMetrics.heightPixels / 2;

        ViewGroup container = (ViewGroup) getChildAt(0);
        // Zero, one, three or more children all throw, so the layout must nest exactly two.
        if (container.getChildCount() != 2) {
            throw new IllegalStateException(
                    "ParrallaxScrollView takes exactly 2 child views in the container.");
        }

        ViewGroup topView = (ViewGroup) container.getChildAt(0);
        int topViewHeight = topView.getMeasuredHeight();
        // Applies only when the top view is shorter than half the screen. Example: screen 1920
        // gives half 960, top 700 becomes 960, bottom stays 500, and the container gets 1460.
        // The container is measured first: measuring it measures its children again from their
        // layout params, which would undo the top view's height.
        if (topViewHeight < halfScreenHeight) {
            ViewGroup bottomView = (ViewGroup) container.getChildAt(1);
            int bottomViewHeight = bottomView.getMeasuredHeight();
            measureChildHeight(container, bottomViewHeight + halfScreenHeight, widthMeasureSpec);

            measureChildHeight(topView, halfScreenHeight, widthMeasureSpec);
            measureChildHeight(bottomView, bottomViewHeight, widthMeasureSpec);
        }
    }

    /**
     * Width follows the scroll view's own width spec and the view's layout width (MATCH_PARENT
     * gives the full width), with no padding subtracted; height is forced to exactly heightSize.
     */
    private void measureChildHeight(ViewGroup parentView, int heightSize, int parentMeasureSpec) {
        int childWidthMeasureSpec = getChildMeasureSpec(parentMeasureSpec, 0,
                parentView.getLayoutParams().width);
        int childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(heightSize,
                MeasureSpec.EXACTLY);
        parentView.measure(childWidthMeasureSpec, childHeightMeasureSpec);
    }
}
