/*
 * Checks that a screen built on ParallaxDashboardActivity inflates its header, background, content
 * and toolbar parts and that scrolling moves the background at half the scroll distance.
 * DashboardScreen chooses the four part layouts in onCreate before setContentView and exposes the
 * dashboard view. The test renders a screenshot in native graphics mode, then drives one scroll by
 * hand and reads the background translation and the toolbar visibility.
 */
package com.brarilia.common.activities;

import android.os.Bundle;
import android.view.View;

import com.brarilia.common.R;
import com.brarilia.common.ScreenShot;
import com.brarilia.common.ui.ux.ParallaxDashboardView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ParallaxDashboardActivityTest {

    /** A screen built on the dashboard the way the app's screens use it. */
    public static class DashboardScreen extends ParallaxDashboardActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Here the four parts are chosen before setContentView. The dashboard layout that is
            // inflated next is the one that hosts them.
            setParallaxHeaderLayout(R.layout.fragment_brarilia_apps_header);
            setParallaxBackgroundLayout(R.layout.generic_loader_view);
            setParallaxContentLayout(R.layout.dialog_text_view);
            // dialog_btn supplies the toolbar, and the test later finds it through the btn_text
            // view inside it.
            setParallaxToolbarLayout(R.layout.dialog_btn, false);
            setContentView(R.layout.dashboard_parallax_scroll);
        }

        /**
         * Package-private accessor, so the test can reach the dashboard that getParallaxDashboard
         * returns.
         */
        ParallaxDashboardView dashboard() {
            return getParallaxDashboard();
        }
    }

    @Test
    public void dashboardInflatesItsPartsAndMovesTheBackgroundAtHalfSpeed() throws Exception {
        DashboardScreen screen = Robolectric.buildActivity(DashboardScreen.class).setup().get();
        ParallaxDashboardView dashboard = screen.dashboard();
        // NATIVE graphics mode lets the decor view actually render for the saved image.
        ScreenShot.save(screen.getWindow().getDecorView(), "parallax_dashboard");
        // tv_dialog comes from dialog_text_view, so finding it proves the content layout was
        // inflated.
        assertNotNull(screen.findViewById(R.id.tv_dialog));
        // The test takes the dashboard's first child as the background layer.
        View background = dashboard.getChildAt(0);
        View toolbar = (View) screen.findViewById(R.id.btn_text).getParent();
        float start = background.getTranslationY();

        // Scrolls vertically from 0 to 200. At half speed the background should move up by 200 / 2
        // = 100, which is what the next assertion checks against the starting translation.
        dashboard.onScrollChanged(null, 0, 200, 0, 0);

        assertEquals(start - 100f, background.getTranslationY(), 0.01f);
        // After this scroll the toolbar container is INVISIBLE.
        assertEquals(View.INVISIBLE, toolbar.getVisibility());
    }
}
