/*
 * A text view that switches to the Kievit Light typeface held by the application's Fonts enum.
 * Each constructor finishes by calling init, which sets the font.
 */
package com.brarilia.vpn.ui.fonts;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.brarilia.vpn.BrariliaVPNApplication;

public class KievitWebLightTextView extends AppCompatTextView {
    public KievitWebLightTextView(Context context) {
        super(context, null, 0);
        init(null);
    }

    /**
     * This is skipped while isInEditMode is true, leaving the default typeface for layout
     * previews.
     */
    private void init(AttributeSet attr) {
        if (!isInEditMode()) {
            setTypeface(BrariliaVPNApplication.Fonts.KIEVIT_LIGHT.getTypeface());
        }
    }

    public KievitWebLightTextView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        init(attrs);
    }

    public KievitWebLightTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }
}
