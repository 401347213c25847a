package com.google.android.gms.safetynet;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.tasks.Task;

import java.util.UUID;

/**
 * Stand-in for the SafetyNet reCAPTCHA client: no user is asked; a site key passes and yields a
 * fresh token, an empty one fails as a developer error.
 */
public class SafetyNetClient {

    public Task<SafetyNetApi.RecaptchaTokenResponse> verifyWithRecaptcha(String siteKey) {
        if (siteKey == null || siteKey.isEmpty()) {
            return Task.forException(new ApiException(CommonStatusCodes.DEVELOPER_ERROR, "missing site key"));
        }
        return Task.forResult(new SafetyNetApi.RecaptchaTokenResponse("recaptcha-" + UUID.randomUUID()));
    }
}
