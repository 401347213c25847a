package com.brarilia.common.authentication;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: plays the user on the Facebook / Google stand-in sign-in page that a screen opened,
 * and hands the page's answer back to that screen.
 */
public final class SignInPages {

    /** Types the e-mail on the page the screen started (or cancels with null) and returns the answer to it. */
    public static void answer(Activity screen, String email) {
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        Activity page = Robolectric.buildActivity(classOf(started.intent), started.intent).setup().get();
        if (email != null) {
            ((EditText) page.findViewById(android.R.id.input)).setText(email);
            page.findViewById(android.R.id.button1).performClick();
        } else {
            page.findViewById(android.R.id.button2).performClick();
        }
        shadowOf(screen).receiveResult(started.intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    /** Idles the main thread until the screen finishes (background work included), at most 5 s. */
    public static void awaitFinish(Activity screen) throws InterruptedException {
        for (int i = 0; i < 250 && !screen.isFinishing(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    /** Idles the main thread until the screen has started another screen or finished, at most 5 s. */
    public static void awaitFinishOrStart(Activity screen) throws InterruptedException {
        for (int i = 0; i < 250 && !screen.isFinishing() && shadowOf(screen).peekNextStartedActivity() == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private SignInPages() {
    }
}
