/*
 * Exercises two custom scroll containers, driving measure and layout by hand instead of through a
 * real inflation pass. The elastic test sets the overscroll limit through an attribute set and
 * pushes an overscroll beyond it. It expects the offset to be clamped to that limit, then back at
 * zero once a second of main-looper time has passed. The parallax test measures a vertical
 * container inside the parallax view and expects the top child stretched to half the display
 * height.
 */
package com.brarilia.common.ui.ux;

import android.app.Activity;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.brarilia.common.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ScrollViewsTest {

    /**
     * This is only the exact height in the parallax view's measure spec; the expected top height
     * comes from the display metrics, not from this value.
     */
    private static final int SCREEN_HEIGHT = 1000;

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void elasticScrollViewOverscrollsUpToItsLimitAndBouncesBack() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.maxOverscrollDistance, "40px").build();
        ElasticScrollView scrollView = new ElasticScrollView(activity, attrs);
        scrollView.onFinishInflate(); // as inflating it from a layout does
        View content = new View(activity);
        // Content 900px tall inside a 300px viewport gives the view room to scroll, so an
        // overscroll at the top is meaningful.
        scrollView.addView(content, new FrameLayout.LayoutParams(300, 900));
        activity.setContentView(scrollView, new FrameLayout.LayoutParams(300, 300));
        scrollView.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        scrollView.layout(0, 0, 300, 300);

        assertEquals(40, scrollView.getMaxOverscrollDistance());
        // The call asks for 100px upward with a scroll range of 600 and no overscroll allowance
        // passed in. The view is expected to apply its own 40px limit instead, leaving scrollY at
        // -40.
        scrollView.overScrollBy(0, -100, 0, 0, 0, 600, 0, 0, true);
        assertEquals(-40, scrollView.getScrollY());

        // Advancing the looper clock by one second lets whatever the view posted for returning to
        // the edge run to completion.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(0, scrollView.getScrollY());
    }

    @Test
    public void parallaxScrollViewStretchesItsTopPartToHalfTheScreen() {
        ParallaxScrollView scrollView = new ParallaxScrollView(activity);
        LinearLayout container = new LinearLayout(activity);
        container.setOrientation(LinearLayout.VERTICAL);
        FrameLayout top = new FrameLayout(activity);
        FrameLayout bottom = new FrameLayout(activity);
        container.addView(top, new LinearLayout.LayoutParams(300, LinearLayout.LayoutParams.WRAP_CONTENT));
        container.addView(bottom, new LinearLayout.LayoutParams(300, 200));
        scrollView.addView(container);
        // This is half of Robolectric's default display height. The wrap-content top child should
        // grow to this, and the container to this plus the fixed 200px bottom child.
        int half = activity.getResources().getDisplayMetrics().heightPixels / 2;

        scrollView.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(SCREEN_HEIGHT, View.MeasureSpec.EXACTLY));

        assertEquals(half, top.getMeasuredHeight());
        assertEquals(half + 200, container.getMeasuredHeight());
    }
}
