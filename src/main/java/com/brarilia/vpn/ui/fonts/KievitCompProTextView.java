/*
 * A text view whose typeface is replaced with Kievit Comp Pro from the application's Fonts enum.
 * All three constructors call init after the superclass setup.
 */
package com.brarilia.vpn.ui.fonts;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.brarilia.vpn.BrariliaVPNApplication;

public class KievitCompProTextView extends AppCompatTextView {
    public KievitCompProTextView(Context context) {
        super(context, null, 0);
        init(null);
    }

    /**
     * The font is applied only outside the layout editor; in edit mode the view keeps its default
     * typeface.
     */
    private void init(AttributeSet attr) {
        if (!isInEditMode()) {
            setTypeface(BrariliaVPNApplication.Fonts.KIEVIT_COMP_PRO.getTypeface());
        }
    }

    public KievitCompProTextView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        init(attrs);
    }

    public KievitCompProTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }
}
