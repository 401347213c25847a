/*
 * Checks that each font text view, built with one, two or three constructor arguments, shows the
 * very Typeface instance held by the application's Fonts enum. assertSame compares identity, so a
 * freshly loaded copy of the same font would fail. The last check makes sure the book face is not
 * the platform default.
 */
package com.brarilia.vpn.ui.fonts;

import android.content.Context;
import android.graphics.Typeface;

import com.brarilia.vpn.BrariliaVPNApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class FontTextViewsTest {

    @Test
    public void eachTextViewShowsItsTypefaceFromTheAssets() {
        Context context = RuntimeEnvironment.getApplication();
        Typeface book = new KievitCompProBookTextView(context).getTypeface();
        assertSame(BrariliaVPNApplication.Fonts.KIEVIT_COMP_PRO_BOOK.getTypeface(), book);
        assertSame(BrariliaVPNApplication.Fonts.KIEVIT_COMP_PRO_LIGHT.getTypeface(), new KievitCompProLightTextView(context, null).getTypeface());
        assertSame(BrariliaVPNApplication.Fonts.KIEVIT_COMP_PRO.getTypeface(), new KievitCompProTextView(context, null, 0).getTypeface());
        assertSame(BrariliaVPNApplication.Fonts.KIEVIT_LIGHT.getTypeface(), new KievitWebLightTextView(context).getTypeface());
        assertNotSame(Typeface.DEFAULT, book);
    }
}
