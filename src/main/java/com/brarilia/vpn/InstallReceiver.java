/*
 * Handles install-referrer broadcasts by reading the "referrer" string extra. Unless that string
 * contains utm_source, it splits it at the dash into a token and a source, stores both in shared
 * preferences, and posts an InstallReferrerEvent on the default EventBus. A broadcast with no
 * extra, or with an empty one, is logged and ignored.
 */
package com.brarilia.vpn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import org.greenrobot.eventbus.EventBus;

import com.brarilia.common.utils.SharedPreferencesUtilities;
import shared.core.vpn.events.InstallReferrerEvent;

public class InstallReceiver extends BroadcastReceiver {
	public static final String SPLIT_EXPRESSION = "-";

	public static final String PREFS_REFERRER_TOKEN_KEY = "prefs_referrer_token";
	public static final String PREFS_REFERRER_SOURCE_KEY = "prefs_referrer_source";
	public static final String TAG = "InstallReceiver";
	public static final String EXTRA_REFERRER = "referrer";

	// The source is the part after the first separator, or empty when there is none
	public final String getSource(final String referrer) {
		// The limit of -1 keeps trailing empty parts, so "abc-" gives "" and "abc-src-x" gives
		// "src". The contains check guarantees that index 1 exists.
		if (referrer != null && referrer.contains(SPLIT_EXPRESSION)) {
			return referrer.split(SPLIT_EXPRESSION, -1)[1];
		} else {
			return "";
		}
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		if (!intent.hasExtra(EXTRA_REFERRER)) {
			Log.e(TAG, "INSTALL_REFERRER broadcast came with no extras");
			return;
		}

		final String referrer = intent.getStringExtra(EXTRA_REFERRER);
		if (TextUtils.isEmpty(referrer)) {
			Log.e(TAG, "INSTALL_REFERRER broadcast came with NULL extras");
			return;
		}

		// A referrer containing utm_source is dropped silently: nothing is stored and no event is
		// posted.
		if (!referrer.contains("utm_source")) {
			// The token is the part before the first separator, or the whole referrer
			final String token = referrer.contains(SPLIT_EXPRESSION) ? referrer.split(SPLIT_EXPRESSION, -1)[0] : referrer;
			SharedPreferencesUtilities.putString(context, PREFS_REFERRER_TOKEN_KEY, token);

			final String refSource = getSource(referrer);
			SharedPreferencesUtilities.putString(context, PREFS_REFERRER_SOURCE_KEY, refSource);

			// The event is posted only after both putString calls, so subscribers can read the
			// token and source keys.
			EventBus.getDefault().post(new InstallReferrerEvent());
		}
	}
}
