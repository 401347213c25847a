package com.brarilia.common.ui.ux;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

import com.brarilia.common.R;

/**
 * ScrollView that overscrolls vertically up to a configured distance. It is pulled back to its
 * edge after the finger lifts.
 */
public class ElasticScrollView extends ScrollView implements IOverscrollable {

    private int mMaxYOverscrollDistance = 0;

    private IOnScrollListener mOnScrollListener;

    /////////////// BEGINNING OF BOUNCE BACK HACK ////////////////////////////////////////

    // This depends on the scroll view being at/above/below its bounds when the touch starts / ends;
    // it requires that touch start and end events are fired by the touch screen, else it will not work.
    // In any other situation, the scroll view will just get stuck halfway, leaving a blank space.

    private static final int BOUNCE_BACK_HACK_DELAY = 50;
    private boolean mIsTouched = false;
    private int mBounceBackHackTargetPosition = 0;

    private Runnable mBounceBackHackRunnable = new Runnable() {
        @Override
        public void run() {
            // Does nothing while a finger is down, so the view springs back only after release.
            if (!mIsTouched) {
                smoothScrollTo(getScrollX(), mBounceBackHackTargetPosition);
            }
        }
    };

    public ElasticScrollView(Context context) {
        super(context);
    }

    public ElasticScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initAttributes(attrs);
    }

    public ElasticScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initAttributes(attrs);
    }

    /**
     * maxOverscrollDistance defaults to 0, which leaves the framework's own vertical limit in
     * effect (see overScrollBy).
     */
    private void initAttributes(AttributeSet attrs) {
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs,
                R.styleable.ElasticScrollView);

        mMaxYOverscrollDistance = typedArray
                .getDimensionPixelSize(R.styleable.ElasticScrollView_maxOverscrollDistance, 0);

        typedArray.recycle();
    }

    /**
     * Reports vertical scrollability in both directions, whatever the content size or position.
     */
    @Override
    public boolean canScrollVertically(int direction) {
        return true;
    }

    @Override
    public int getMaxOverscrollDistance() {
        return mMaxYOverscrollDistance;
    }

    @Override
    public void setOnScrollListener(IOnScrollListener listener) {
        mOnScrollListener = listener;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Set after inflation, so it overrides any overScrollMode given in XML.
        setOverScrollMode(OVER_SCROLL_ALWAYS);
    }

    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY,
            int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY,
            boolean isTouchEvent) {
        // Only the vertical limit is replaced. A positive configured distance wins; otherwise the
        // framework value passes through.
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY,
                maxOverScrollX,
                mMaxYOverscrollDistance > 0 ? mMaxYOverscrollDistance : maxOverScrollY,
                isTouchEvent);
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        if (mOnScrollListener != null) {
            mOnScrollListener.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        }

        // See comment about the bounce back hack above

        if (scrollY <= 0) {    // Top overscrolled
            mBounceBackHackTargetPosition = 0;
            // Any pending bounce is dropped, so only the latest target runs, 50 ms after the last
            // overscroll event.
            removeCallbacks(mBounceBackHackRunnable);
            postDelayed(mBounceBackHackRunnable, BOUNCE_BACK_HACK_DELAY);
        } else {
            // Bottom edge: the limit is the child height minus the view height. For example, child
            // 1500 and view 1000 give 500, so scrollY 560 is 60 past the end and the target
            // becomes 500.
            int height = getHeight();
            int maximumScrollY = getChildAt(0).getHeight() - height;
            if ((maximumScrollY - scrollY) < 0) { // Maximum Overscroll
                mBounceBackHackTargetPosition = maximumScrollY;
                removeCallbacks(mBounceBackHackRunnable);
                postDelayed(mBounceBackHackRunnable, BOUNCE_BACK_HACK_DELAY);
            }
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (mOnScrollListener != null) {
            mOnScrollListener.onScrollChanged(this, l, t, oldl, oldt);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Tracks whether a finger is down between DOWN and UP (or CANCEL). The bounce-back runnable
        // reads this flag.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mIsTouched = true;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mIsTouched = false;
                break;
            default:
                // We gobble up all other action enums that we don't care about
                break;
        }

        return super.onTouchEvent(ev);
    }

    @Override
    public void scrollToViewId(int viewId) {
        // Posted so the scroll runs after layout, when getBottom() holds its laid-out value. The
        // subject's bottom edge ends at the top of the view.
        final View subject = findViewById(viewId);
        if (subject != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    scrollTo(0, subject.getBottom());
                }
            });
        }
    }
}
