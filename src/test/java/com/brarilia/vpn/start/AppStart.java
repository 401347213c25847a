package com.brarilia.vpn.start;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.brarilia.common.backend.Backend;
import com.brarilia.common.promo.BasePromoWebActivity;
import com.brarilia.common.sso.webview.SsoWebActivity;
import com.brarilia.stubs.server.BackendServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

import shared.core.vpn.data.tracking.HeartbeatTracker;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: Robolectric is the host here. It creates the Application from the manifest, launches the
 * launcher activity through its lifecycle, follows the activities it starts, then prints the activity in
 * front with its texts and writes a PNG of its screen to -Dstart.png; -Dstart.tap names a button to tap there. The app's servers are the
 * stand-in on loopback, set as Backend's URLs. Not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    private static final BackendServer backend = BackendServer.standIn();

    /** Before the Application starts, which sets up its clients from these settings. */
    @BeforeClass
    public static void startBackend() throws Exception {
        String base = backend.start();
        Backend.selectServer(base + "android/v2/", base, base + "v2/", base + "connect/", new String[0]);
        BasePromoWebActivity.Companion.setBASE_URL(base.substring(0, base.length() - 1));
        SsoWebActivity.Companion.setACCOUNTS_URL(base);
        HeartbeatTracker.setServerUrl(base.substring(0, base.length() - 1));
        System.out.println("Backend stand-in: " + base);
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("Application: " + app.getClass().getName());
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ComponentName component = launch == null ? null : launch.getComponent();
        if (component == null || !classExists(component.getClassName())) {
            System.out.println("No launcher activity is in the build yet.");
            return;
        }
        Activity front = follow(Robolectric.buildActivity(Class.forName(component.getClassName()).asSubclass(Activity.class), launch).setup().get());
        String tap = System.getProperty("start.tap", "");
        if (!tap.isEmpty()) {
            View button = findText(front.getWindow().getDecorView(), tap);
            System.out.println(button == null ? "No \"" + tap + "\" to tap." : "Tapped \"" + tap + "\".");
            if (button != null && button.performClick()) front = follow(front);
        }
        for (int wait = 0; wait < 30; wait++) { // real time for the app's background calls to answer
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        View root = front.getWindow().getDecorView();
        System.out.println("Activity in front: " + front.getClass().getName());
        printTexts(root);
        String png = System.getProperty("start.png", "screen.png");
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + png);
    }

    /** Idles the main looper and brings up each activity the one in front starts, up to five hops. */
    private static Activity follow(Activity front) throws ClassNotFoundException {
        for (int hop = 0; hop < 5; hop++) {
            ShadowLooper.idleMainLooper(6, java.util.concurrent.TimeUnit.SECONDS);
            Intent next = shadowOf(front).getNextStartedActivity();
            if (next == null || next.getComponent() == null || !classExists(next.getComponent().getClassName())) break;
            front = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
        return front;
    }

    /** The shown view with the given text; a pager is swiped to its last page first, as a user would. */
    private static View findText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof ViewPager && ((ViewPager) view).getAdapter() != null) {
            ((ViewPager) view).setCurrentItem(((ViewPager) view).getAdapter().getCount() - 1, false);
            ShadowLooper.idleMainLooper();
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static boolean classExists(String name) {
        try {
            Class.forName(name);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
