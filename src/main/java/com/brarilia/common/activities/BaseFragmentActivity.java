/*
 * Base activity for screens that share lifecycle housekeeping. A receiver registered in onCreate
 * and removed in onDestroy lets terminateApplication close every live instance at once. onResume
 * switches touch filtering for obscured windows and records the resumed class name, and onPause
 * clears that name. Subclasses that override these lifecycle methods must call super so each setup
 * step keeps its teardown.
 */
package com.brarilia.common.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import com.brarilia.common.utils.ForegroundAppInfoUtility;
import com.brarilia.common.utils.TapJackingUtils;
import com.brarilia.common.utils.ThreadUtilities;

public abstract class BaseFragmentActivity extends FragmentActivity {
    /**
     * Created and registered for each instance in onCreate; onDestroy unregisters this same
     * object.
     */
    private BaseFragmentActivityBroadcastReceiver mBaseFragmentActivityBroadcastReceiver;

    /**
     * Adds FLAG_ACTIVITY_CLEAR_TASK and returns the same intent, so the call can be chained
     * inline.
     */
    public static Intent addFlagToClearBackstack(Intent intent) {
        return intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mBaseFragmentActivityBroadcastReceiver = new BaseFragmentActivityBroadcastReceiver();

        IntentFilter intentFilter = new IntentFilter(BaseFragmentActivityBroadcastReceiver.APPLICATION_TERMINATION_ACTION);

        // From API 33 a runtime-registered receiver takes an export flag, and
        // RECEIVER_NOT_EXPORTED keeps other apps' broadcasts out; older versions have no such
        // parameter.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mBaseFragmentActivityBroadcastReceiver, intentFilter,
                    Context.RECEIVER_NOT_EXPORTED);
        }else{
            registerReceiver(mBaseFragmentActivityBroadcastReceiver, intentFilter);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Filter touches on obscured windows unless the environment is tap-jacking safe
        View view = getWindow().getDecorView();
        boolean environmentIsTapJackingSafe = TapJackingUtils.isEnvironmentTapJackingSafe(this);
        // When the check fails, touches that arrive while another visible window covers this one
        // are discarded.
        if (environmentIsTapJackingSafe) {
            view.setFilterTouchesWhenObscured(false);
        } else {
            view.setFilterTouchesWhenObscured(true);
        }

        // Records the concrete subclass name while it is in the foreground; onPause overwrites it
        // with an empty string.
        ForegroundAppInfoUtility.saveCurrentBrariliaClassName(this.getClass().getName());
    }

    @Override
    protected void onPause() {
        super.onPause();
        ForegroundAppInfoUtility.saveCurrentBrariliaClassName("");
    }

    @Override
    protected void onDestroy() {
        unregisterCustomReceiver(mBaseFragmentActivityBroadcastReceiver);
        super.onDestroy();
    }

    /**
     * Swallows the exception unregisterReceiver throws for a receiver that is not registered, so
     * onDestroy cannot crash here.
     */
    protected void unregisterCustomReceiver(BroadcastReceiver broadcastReceiver) {
        try {
            unregisterReceiver(broadcastReceiver);
        } catch (Exception ignored) {
            // Silent
        }
    }

    /**
     * Each instance whose receiver gets this action calls finish(), so one call closes them all,
     * not only this one.
     */
    public void terminateApplication() {
        Intent intent = new Intent(BaseFragmentActivityBroadcastReceiver.APPLICATION_TERMINATION_ACTION);
        sendBroadcast(intent);
    }

    protected void runWithoutBlockingUiThread(Runnable runnable) {
        ThreadUtilities.runOnThread(runnable);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        Window window = getWindow();
        window.setFormat(PixelFormat.RGBA_8888);
    }

    // Helpful functionality to write more maintainable code when pulling the required String from EditText.
    protected String getTextFromEditTextWithNullCheck(EditText editText) {
        // A null field yields an empty string instead of a NullPointerException.
        return editText != null ? editText.getText().toString() : "";
    }

    protected void openActivityWithNewTaskFlag(Class<?> activity) {
        Intent intent = new Intent(this, activity);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    public BaseFragmentActivity getActivity() {
        return this;
    }

    private class BaseFragmentActivityBroadcastReceiver extends BroadcastReceiver {
        public static final String APPLICATION_TERMINATION_ACTION = "com.brarilia.android.action.APPLICATION_TERMINATION";

        @Override
        public void onReceive(Context context, Intent intent) {
            // Non-static inner class, so this finish() belongs to the enclosing activity.
            finish();
        }
    }
}
