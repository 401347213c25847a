package com.brarilia.oauth2.model.listener;

/**
 * The user's session with the account backend: tokens, their lifetime, and the user, device and
 * app instance the backend answered with.
 */
public interface OAuthDataHolder {

    String getPermanentAccessToken();

    void savePermanentAccessToken(String token);

    String getAnonymousAccessToken();

    void savePermanentAnonymousAccessToken(String token);

    String getRefreshToken();

    void saveRefreshToken(String token);

    /** Lifetime of the access token in seconds. */
    long getExpirationDate();

    /** Stores the lifetime and the moment (elapsed real time) it was saved. */
    void saveExpirationDate(long expireIn);

    /** Elapsed real time in milliseconds when the lifetime was saved. */
    long getSavedDate();

    void saveDeviceData(String deviceData);

    String getHardwareId();

    String getOEdeviceId();

    void saveAppInstance(String appInstance);

    String getAppInstance();

    String getAppInstanceId();

    String getFcmToken();

    void saveUserData(String userData);

    String getOEuserId();
}
