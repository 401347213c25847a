/*
 * Volley listener for a login request that turns the server response into stored local state. It
 * tells both an optional listener and the EventBus. A failed status or a network error gives
 * onAuthError plus AuthFailEvent. Success saves the server operation and device id, stores the
 * profile of a user with a valid email, and fetches their picture in the background, then gives
 * onAuthSuccess plus AuthSuccessEvent. In every path the listener is told before the bus event is
 * posted.
 */
package com.brarilia.common.authentication;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.brarilia.common.GeneralPrefs;
import com.brarilia.common.authentication.models.LoginResponse;
import com.brarilia.common.authentication.models.Subscription;
import com.brarilia.common.authentication.models.User;
import com.brarilia.common.authentication.models.UserProfile;
import com.brarilia.common.backend.WebUtility;
import com.brarilia.common.backend.oe.OeRequestQueue;
import com.brarilia.common.database.Settings;
import com.brarilia.common.events.AuthFailEvent;
import com.brarilia.common.events.AuthSuccessEvent;
import com.brarilia.common.events.UserProfileUpdatedEvent;
import com.brarilia.common.gcm.GCMRegistration;
import com.brarilia.common.utils.validation.EmailConstraintChecker;

import de.greenrobot.event.EventBus;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;

@Deprecated
@SuppressWarnings("ConstantConditions")
public class AuthenticationCallback implements Response.Listener<LoginResponse>, Response.ErrorListener {
	private static final String TAG = "AuthenticationCallback";

	private Context mContext;
	/**
	 * Held weakly so a pending request does not keep the listener alive; once it is collected,
	 * only the bus event goes out.
	 */
	private WeakReference<AuthenticationListener> mResponseCallbackRef;

	public AuthenticationCallback(Context context) {
		// Only the application context is kept, so this callback retains no activity.
		mContext = context.getApplicationContext();
	}

	public AuthenticationCallback(Context context, AuthenticationListener responseCallback) {
		this(context);

		if (responseCallback != null) {
			mResponseCallbackRef = new WeakReference<>(responseCallback);
		}
	}

	@Override
	public void onResponse(LoginResponse response) {
		if (!response.isSuccess()) {
			int code = response.getStatusCode();
			// For example, code 401 with status "Unauthorized" gives "[401] Unauthorized".
			final String message = String.format("[%d] %s", code, response.getStatus());

			if (mResponseCallbackRef != null) {
				AuthenticationListener callback = mResponseCallbackRef.get();
				if (callback != null) {
					callback.onAuthError(code, message);
				}
			}
			EventBus.getDefault().post(new AuthFailEvent(code, message));
			return;
		}

		GeneralPrefs.setOeServerOperation(mContext, response.getOperation());

		final String deviceId = response.getDeviceId();
		if (!TextUtils.isEmpty(deviceId)) {
			Settings.saveDeviceId(deviceId);

			// Push registration runs only when the response has a non-empty device id, after that
			// id is saved.
			GCMRegistration.getInstance().register(mContext, null);
		}

		final User user = response.getUser();
		final UserProfile userProfile;

		// Anonymous when there is no user, no email, or an email that fails the format check. The
		// short-circuit means user is non-null in the branch below.
		boolean isAnonymous = (user == null || user.getEmail() == null || !EmailConstraintChecker.isValidEmailFormat(user.getEmail()));
		GeneralPrefs.setAnonymous(mContext, isAnonymous);

		if (!isAnonymous) {
			GeneralPrefs.setRegistered(mContext, true);

			userProfile = new UserProfile();
			userProfile.setFirstName(user.getFirstName()).setLastName(user.getLastName()).setEmail(user.getEmail());
			userProfile.save();

			final String imageUrl = user.getImageUrl();
			if (!TextUtils.isEmpty(imageUrl)) {
				// A width and height of 0 ask for the image unscaled. No error listener is passed,
				// so a failed download leaves the saved profile without a picture. The picture is
				// saved after AuthSuccessEvent, so subscribers hear of it through
				// UserProfileUpdatedEvent.
				ImageRequest imageRequest = new ImageRequest(imageUrl, new Response.Listener<Bitmap>() {
					@Override
					public void onResponse(Bitmap response) {
						if (response != null) {
							ByteArrayOutputStream stream = new ByteArrayOutputStream();
							// PNG is lossless, so the quality value 100 does not change the bytes.
							response.compress(Bitmap.CompressFormat.PNG, 100, stream);
							userProfile.setPicture(stream.toByteArray());
							userProfile.save();
							EventBus.getDefault().post(new UserProfileUpdatedEvent());
						}
					}
				}, 0, 0, null, Bitmap.Config.RGB_565, null);

				OeRequestQueue.getInstance(mContext).add(imageRequest);
			}
		}

		Subscription subscription = response.getSubscription();

		if (mResponseCallbackRef != null) {
			AuthenticationListener callback = mResponseCallbackRef.get();
			if (callback != null) {
				callback.onAuthSuccess(user, subscription);
			}
		}
		EventBus.getDefault().post(new AuthSuccessEvent(user, subscription));
	}

	@Override
	public void onErrorResponse(VolleyError volleyError) {
		// Mirrors the failure branch of onResponse, taking the code and message from the Volley
		// error instead of a response body.
		int error_code = WebUtility.getHTTPErrorCode(volleyError);
		String error_message = WebUtility.getMessage(volleyError);

		if (mResponseCallbackRef != null) {
			AuthenticationListener callback = mResponseCallbackRef.get();
			if (callback != null) {
				callback.onAuthError(error_code, error_message);
			}
		}
		EventBus.getDefault().post(new AuthFailEvent(error_code, error_message));
	}
}
