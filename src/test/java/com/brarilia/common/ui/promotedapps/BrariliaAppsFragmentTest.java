/*
 * Checks the promoted-apps fragment inside a bare Robolectric activity. One sibling package is
 * registered as installed with a launcher activity, the fragment is added, and the resulting list
 * is inspected. The test expects a header row plus four app rows, with installed apps sorted after
 * the others. The action button of an uninstalled row should start a store intent tagged with the
 * fragment's argument as referrer. The button of an installed row should open that app instead.
 */
package com.brarilia.common.ui.promotedapps;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.widget.Button;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import com.brarilia.common.R;
import com.brarilia.common.ScreenShot;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BrariliaAppsFragmentTest {

    @Test
    public void listsTheOtherAppsAndOpensTheStoreOrTheInstalledApp() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.brarilia.antivirus";
        // Registering the package alone gives it no launchable activity; the next lines add one
        // that matches MAIN with LAUNCHER, so a launch intent for the package can resolve.
        shadowOf(activity.getPackageManager()).installPackage(installed);
        ComponentName main = new ComponentName(installed.packageName, installed.packageName + ".Main");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(main, launcher);
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, BrariliaAppsFragment.newInstance("vpn_menu")).commitNow();
        // commitNow adds the fragment synchronously, and idling then runs anything it posted to
        // the main looper before the list is read.
        ShadowLooper.idleMainLooper();
        ListView list = activity.findViewById(R.id.list_brarilia_apps);
        ScreenShot.save(activity.getWindow().getDecorView(), "brarilia_apps");

        // header + four apps (the VPN itself is left out); not installed ones first
        assertEquals(5, list.getAdapter().getCount());
        // Index 0 is the header row, so the first app is at index 1.
        PromotedAppItem first = (PromotedAppItem) list.getAdapter().getItem(1);
        assertEquals("com.brarilia.optimizer", first.getPackageName());
        PromotedAppItem last = (PromotedAppItem) list.getAdapter().getItem(4);
        assertEquals("com.brarilia.antivirus", last.getPackageName());

        // getChildAt indexes laid-out rows, so this relies on all five rows being on screen.
        // Clicking the first app's action should open the store page with the newInstance argument
        // as a percent-encoded utm_source referrer.
        list.getChildAt(1).findViewById(R.id.action).performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.brarilia.optimizer&referrer=utm_source%3Dvpn_menu", store.getDataString());

        // Row 4 holds the installed package, so its button should show the open label rather than
        // the store action.
        Button open = list.getChildAt(4).findViewById(R.id.action);
        assertEquals(activity.getString(R.string.promo_open_action), open.getText().toString());
        open.performClick();
        // The started intent targets the installed package itself, not a store URI.
        assertEquals(installed.packageName, shadowOf(activity).getNextStartedActivity().getPackage());
    }
}
