/*
 * Draws five star ImageViews in a horizontal row and keeps a rating between 0 and 5. A tap on star
 * n sets the rating to n through setRating, which redraws every star, and then tells the listener.
 * Calling setRating from code redraws without notifying.
 */
package com.brarilia.common.ui.dialogs.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.brarilia.common.R;

/**
 * A row of five stars; tapping a star sets the rating to its number and grows the filled stars.
 */
public class ScaleRatingBar extends LinearLayout {

    public interface OnRatingChangeListener {
        void onRatingChange(ScaleRatingBar ratingBar, float rating);
    }

    private static final int STAR_COUNT = 5;
    private static final float FILLED_SCALE = 1.2f;

    private float mRating;
    private OnRatingChangeListener mListener;

    public ScaleRatingBar(Context context) {
        this(context, null);
    }

    public ScaleRatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        // Each star is a square the size of the minimum touch target.
        int size = getResources().getDimensionPixelSize(R.dimen.min_touch_size);
        for (int i = 0; i < STAR_COUNT; i++) {
            ImageView star = new ImageView(context);
            // Stars are numbered 1 to 5; the value is copied into a final local because the click
            // listener captures it.
            final int number = i + 1;
            star.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setRating(number);
                    // Only taps notify, and the listener receives the rating after clamping.
                    if (mListener != null) {
                        mListener.onRatingChange(ScaleRatingBar.this, mRating);
                    }
                }
            });
            addView(star, new LayoutParams(size, size));
        }
        // Draws all stars empty at first; the loop in setRating finds the stars added just above.
        setRating(0f);
    }

    public float getRating() {
        return mRating;
    }

    public void setRating(float rating) {
        // Clamped to 0..5, so 7 becomes 5 and -1 becomes 0; fractions are kept as they are.
        mRating = Math.max(0f, Math.min(STAR_COUNT, rating));
        for (int i = 0; i < getChildCount(); i++) {
            ImageView star = (ImageView) getChildAt(i);
            // Star i is filled when i is below the rating, so a fraction rounds up: 2.5 fills
            // stars 0, 1 and 2, which is three stars.
            boolean filled = i < mRating;
            star.setImageResource(filled ? R.drawable.star_filled : R.drawable.star_empty);
            // Filled stars are drawn at 1.2 times their size, empty ones at normal size.
            star.setScaleX(filled ? FILLED_SCALE : 1f);
            star.setScaleY(filled ? FILLED_SCALE : 1f);
        }
    }

    public void setOnRatingChangeListener(OnRatingChangeListener listener) {
        mListener = listener;
    }
}
