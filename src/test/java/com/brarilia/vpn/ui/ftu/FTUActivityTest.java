package com.brarilia.vpn.ui.ftu;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.brarilia.vpn.R;
import com.brarilia.vpn.core.tracking.EventTracker;
import com.brarilia.vpn.ui.main.Navigator;
import com.brarilia.vpn.util.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FTUActivityTest {

    @Test
    public void userSwipesThroughThePagesAndStartsTheApp() {
        FTUActivity ftu = Robolectric.buildActivity(FTUActivity.class).setup().get();
        // Creating the activity already clears the first-run flag.
        assertFalse(AppPreferences.INSTANCE.isFirstRun(ftu));
        ViewPager pager = ftu.findViewById(R.id.pager);
        // Three pages and three indicator dots are expected, one dot per page.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(3, ((ViewGroup) ftu.findViewById(R.id.page_indicator)).getChildCount());
        // The trial button stays hidden in this flow.
        assertEquals(View.GONE, ftu.findViewById(R.id.textViewButtonFtuTrialGlobal).getVisibility());

        // Index 2 is the last of the three pages; the looper is idled so the page-change handling
        // runs before the indicator is checked.
        pager.setCurrentItem(2);
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, ftu.findViewById(R.id.page_indicator).getVisibility());
        assertFalse(AppPreferences.INSTANCE.isFtuCompleted(ftu));
        // The third fragment in the manager is taken as the last page, which holds the start
        // button.
        ftu.getSupportFragmentManager().getFragments().get(2).requireView().findViewById(R.id.ftu_page_start).performClick();

        // Tapping start marks onboarding as done, records FTU_TIME as a Long, finishes the screen
        // and opens the main screen.
        assertTrue(AppPreferences.INSTANCE.isFtuCompleted(ftu));
        assertTrue(ftu.isFinishing());
        assertTrue(EventTracker.INSTANCE.getSuperProperty(EventTracker.FTU_TIME) instanceof Long);
        Intent next = shadowOf(ftu).getNextStartedActivity();
        assertEquals(Navigator.MAIN_ACTIVITY, next.getComponent().getClassName());
    }

    @Test
    public void deepLinkOpensTheLastPage() {
        Intent link = new Intent(RuntimeEnvironment.getApplication(), FTUActivity.class)
                .setData(Uri.parse("brariliavpn://onboarding/page_onboarding_last"));
        FTUActivity ftu = Robolectric.buildActivity(FTUActivity.class, link).setup().get();
        assertEquals(2, ((ViewPager) ftu.findViewById(R.id.pager)).getCurrentItem());
        assertEquals(View.GONE, ftu.findViewById(R.id.page_indicator).getVisibility());
    }
}
