/*
 * Runs calls to the OAuth2 backend after the stored session token has been checked and, when due,
 * refreshed. Most public methods wrap their work in a lambda passed to refreshTokenAutomatically,
 * and that lambda builds a specific controller (login, user, device, app instance, trial,
 * transaction or events). refreshTokenAutomatically then runs the lambda at once, refreshes first
 * through migrateAccessToken, or drops it. The shared OAuthDataHolder holds the permanent,
 * anonymous and refresh tokens and the saved and expiration dates behind that decision. A
 * successful refresh is published on the default EventBus, and refresh errors go to the optional
 * global listener.
 */
package com.brarilia.oauth2.controller

import android.text.TextUtils
import android.util.Log
import com.android.volley.VolleyError
import com.brarilia.common.authentication.oauth2.controller.AppEventsController
import com.brarilia.common.backend.ActivePingWorker
import com.brarilia.common.sso.nativeauth.OAuthRefreshTokenExpiredEvent
import com.brarilia.oauth2.model.Device
import com.brarilia.oauth2.model.TransactionDataHolder
import com.brarilia.oauth2.model.User
import com.brarilia.oauth2.model.listener.AppInstanceUpdateListener
import com.brarilia.oauth2.model.listener.AuthenticationListener
import com.brarilia.oauth2.model.listener.DeviceCreationListener
import com.brarilia.oauth2.model.listener.NetworkResultListener
import com.brarilia.oauth2.model.listener.OAuthDataHolder
import com.brarilia.oauth2.model.listener.OAuthMigrationListener
import com.brarilia.oauth2.model.listener.OauthInitListener
import com.brarilia.oauth2.model.listener.RefreshTokenListener
import com.brarilia.oauth2.model.listener.TrialListener
import com.brarilia.oauth2.model.listener.TrustedTokenListener
import com.brarilia.oauth2.model.listener.UserCreationListener
import com.brarilia.oauth2.utils.OAuthApiUtils
import de.greenrobot.event.EventBus
import org.json.JSONObject
import java.util.HashMap

/**
 * This class encapsulate the logic around the oauth2 library
 *
 * @param dataHolder includes all the tokens that represent the user session
 * @param globalTokenListener notified when an automatic token refresh fails
 */
class OAuthController(val dataHolder: OAuthDataHolder,
                      val globalTokenListener: RefreshTokenListener? = object : RefreshTokenListener {
                          /**
                           * The default global listener only logs on success and takes no further
                           * action.
                           */
                          override fun onRefreshTokenSuccess(dataHolder: OAuthDataHolder) {
                              Log.d("OAuthController", "onRefreshTokenSuccess ")
                          }

                          override fun onRefreshTokenError(error: VolleyError?) {
                              // A null error is ignored and nothing is logged.
                              error?.let {
                                  // The parsed result is read by position: index 0 is taken as the
                                  // response body, 1 as the network status and 2 as the status
                                  // code.
                                  val errorObj = OAuthApiUtils.parseError(error)
                                  val responseBody = errorObj[0]
                                  val networkStatus = errorObj[1]
                                  val networkStatusCode = errorObj[2]
                                  Log.e("OAuthController", "onRefreshTokenError status $networkStatus code $networkStatusCode responseBody$responseBody")
                              }
                          }
                      }) {

    // This constructor passes null, so a controller built with it forwards refresh failures to no
    // global listener.
    constructor(dataHolder: OAuthDataHolder) : this(dataHolder, null)

    private val TAG = "OAuthController"

    // Picks the token that authorises requests. For example, permanent "" and anonymous "a1" gives
    // "a1", and when both are set the permanent one wins. It is a getter, so a lambda that reads
    // it gets the holder's values at the moment it runs, which is after any refresh.
    private val accessToken: String
        get() =
            when {
                // When both tokens are empty, the result is the empty anonymous token.
                dataHolder.permanentAccessToken.isEmpty() -> dataHolder.anonymousAccessToken
                else -> dataHolder.permanentAccessToken
            }

    // Only the anonymous token is tested below, so a session holding just a permanent token still
    // goes down the creation branch.
    fun initOAuth(anonymousUser: User,
                  device: Device,
                  appAcronym: String,
                  initListener: OauthInitListener,
                  userCreationListener: UserCreationListener?,
                  deviceCreationListener: DeviceCreationListener?) {
        Log.d(TAG, ::initOAuth.name)
        // On a first start both tokens are empty, so refreshTokenAutomatically runs this block at
        // once without trying a refresh.
        refreshTokenAutomatically {
            when {
                TextUtils.isEmpty(dataHolder.anonymousAccessToken) -> {
                    Log.e(TAG, "there is no anonymous access token")

                    // The init listener is handed to AnonymousController, and this branch does not
                    // call onInitSuccess itself.
                    AnonymousController(anonymousUser, device, appAcronym, userCreationListener, deviceCreationListener, dataHolder, initListener)
                            .createTemporaryOauthToken()
                }

                else -> {
                    Log.d(TAG, "not oAuth init needed, permanent or anonymous token exist")
                    initListener.onInitSuccess()
                }
            }
        }
    }

    // The tokens sent to logout come from the caller rather than from dataHolder, so a refresh
    // triggered by this call does not change which tokens are sent.
    fun logout(accessToken: String, refreshToken: String, listener: NetworkResultListener) {
        Log.d(TAG, ::logout.name)

        refreshTokenAutomatically {
            LoginController(dataHolder).logout(accessToken, refreshToken, listener)
        }

    }

    // This method calls MigrationController directly, without a token check.
    // refreshTokenAutomatically uses it to refresh, passing isRegistered true for a permanent
    // session and false for an anonymous one.
    fun migrateAccessToken(refreshToken: String, isRegistered: Boolean, refreshTokenListener: RefreshTokenListener) {
        Log.d(TAG, ::migrateAccessToken.name)
        MigrationController().migrateAccessToken(refreshToken, isRegistered, dataHolder, refreshTokenListener)
    }

    // Like migrateAccessToken, this runs without a prior token check or refresh.
    fun oAuthMigration(refreshToken: String, isRegistered: Boolean, newHardwareId: String?, oAuthMigrationListener: OAuthMigrationListener?) {
        Log.d(TAG, ::oAuthMigration.name)
        MigrationController().migrateOldAccountToOauth(refreshToken, isRegistered, newHardwareId, dataHolder, oAuthMigrationListener)
    }

    fun fetchUser(userCreationListener: UserCreationListener) {
        refreshTokenAutomatically {
            // accessToken is read inside the lambda, so the user fetch is authorised with
            // whichever token is current after any refresh.
            UserController(accessToken).fetchUser(userCreationListener = userCreationListener,
                    dataHolder = dataHolder)
        }
    }

    fun confirmUserEmail(listener: NetworkResultListener) {
        refreshTokenAutomatically {

            // This reads the permanent token directly, even when it is empty, instead of falling
            // back to the anonymous one as accessToken would.
            UserController(dataHolder.permanentAccessToken)
                    .confirmUserEmail(listener)
        }
    }

    fun fetchDevice(deviceCreationListener: DeviceCreationListener) {
        refreshTokenAutomatically {

            // The device controller gets both the resolved token and the data holder itself.
            DeviceController(accessToken, dataHolder).fetchDevice(deviceCreationListener = deviceCreationListener)
        }
    }

    fun updateDevice(deviceId: String,
                     osVersion: String?,
                     appVersion: String,
                     mobileCountryCode: String?,
                     deviceCreationListener: DeviceCreationListener) {
        refreshTokenAutomatically {
            DeviceController(accessToken, dataHolder)
                    .updateDevice(deviceId,
                            osVersion,
                            appVersion,
                            mobileCountryCode,
                            deviceCreationListener)
        }
    }

    fun makeActiveDeviceCall(deviceId: String, listener: DeviceCreationListener?) {
        refreshTokenAutomatically {
            // The listener may be null and is passed through unchanged.
            DeviceController(accessToken, dataHolder).makeActiveDeviceCall(deviceId = deviceId, listener = listener)
        }
    }

    fun updateUserConsent(consentDate: Long, networkResultListener: NetworkResultListener) {
        refreshTokenAutomatically {

            UserController(accessToken).updateUserConsent(consentDate, networkResultListener)

        }
    }

    // By default there is no OTP, the device is not trusted, there is no captcha and there is no
    // trusted-token listener. isDeviceTablet has no default and comes after defaulted parameters,
    // so callers usually pass it by name.
    fun loginEmail(email: String,
                   password: String,
                   otp: String? = null,
                   isDeviceTrusted: Boolean = false,
                   captchaToken: String? = null,
                   isDeviceTablet: Boolean,
                   authenticationListener: AuthenticationListener,
                   userCreationListener: UserCreationListener,
                   trustedTokenListener: TrustedTokenListener? = null) {
        refreshTokenAutomatically {
            LoginController(dataHolder, isDeviceTablet)
                    .loginWithEmailPassword(email,
                            password,
                            otp,
                            isDeviceTrusted,
                            captchaToken,
                            authenticationListener,
                            userCreationListener,
                            trustedTokenListener)
        }
    }

    fun register(email: String,
                 password: String,
                 anonymousUser: User,
                 isDeviceTablet: Boolean,
                 authenticationListener: AuthenticationListener,
                 userCreationListener: UserCreationListener) {
        // This is the same deferred pattern written with a named argument. accessToken is
        // evaluated only when the lambda runs.
        refreshTokenAutomatically(listener = {

            startRegistration(email,
                    password,
                    anonymousUser,
                    accessToken,
                    authenticationListener,
                    userCreationListener,
                    dataHolder,
                    isDeviceTablet)
        })
    }

    private fun startRegistration(email: String, password: String, anonymousUser: User, accessToken: String,
                                  authenticationListener: AuthenticationListener, userCreationListener: UserCreationListener,
                                  dataHolder: OAuthDataHolder, isDeviceTablet: Boolean) {
        // RegisterController authorises with the session's access token, the accessToken read above.
        Log.d(TAG, "startRegistration")
        RegisterController(anonymousUser, email, password, authenticationListener, userCreationListener, dataHolder, isDeviceTablet)
                .register(anonymousUser)
    }

    fun activateTrial(licenseId: String, trialListener: TrialListener) {
        refreshTokenAutomatically {
            // The authorisation is built inside the lambda so that it uses the token present after
            // any refresh, not the one present when activateTrial was called.
            val authorisation = OAuthApiUtils.getAuthorisation(accessToken)
            TrialController(authorisation = authorisation, licenseId = licenseId, trialListener = trialListener)
                    .activate()
        }

    }

    fun autoLogin(customLoginToken: String,
                  isDeviceTablet: Boolean,
                  authenticationListener: AuthenticationListener,
                  userCreationListener: UserCreationListener) {
        refreshTokenAutomatically {
            LoginController(dataHolder, isDeviceTablet)
                    .autoLogin(customLoginToken, authenticationListener, userCreationListener)
        }
    }

    fun loginWithFbOrGoogle(token: String,
                            grantType: String,
                            otp: String? = null,
                            isDeviceTrusted: Boolean = false,
                            isDeviceTablet: Boolean,
                            authenticationListener: AuthenticationListener,
                            userCreationListener: UserCreationListener,
                            trustedTokenListener: TrustedTokenListener? = null) {
        refreshTokenAutomatically {
            LoginController(dataHolder, isDeviceTablet)
                    .loginWithFbOrGoogle(token, grantType, otp, isDeviceTrusted, authenticationListener, userCreationListener, trustedTokenListener)
        }
    }

    // licenseId and gcmId default to null. Both listeners are handed to AppInstanceController
    // together with the data holder.
    fun appInstance(email: String, deviceId: String, appAcronym: String, appService: String, userId: String, licenseId: String? = null, gcmId: String? = null, listener: NetworkResultListener, oauthInitListener: OauthInitListener) {
        refreshTokenAutomatically {
            val authorisation = OAuthApiUtils.getAuthorisation(accessToken)
            AppInstanceController().createAppInstance(authorisation,
                    email,
                    deviceId,
                    appAcronym,
                    appService,
                    userId,
                    licenseId,
                    gcmId,
                    dataHolder,
                    listener,
                    oauthInitListener)
        }
    }

    fun updateAppInstanceFcmToken(appInstanceId: String, fcmToken: String, listener: AppInstanceUpdateListener) {

        refreshTokenAutomatically {
            val authorisation = OAuthApiUtils.getAuthorisation(accessToken)
            AppInstanceController().updateFcmTokenAndAppVersion(authorisation,
                    appInstanceId,
                    fcmToken,
                    dataHolder,
                    listener)
        }
    }

    fun updateAppInstanceState(appInstanceId: String, listener: AppInstanceUpdateListener) {
        refreshTokenAutomatically {
            val authorisation = OAuthApiUtils.getAuthorisation(accessToken)
            AppInstanceController().updateAppInstanceState(authorisation,
                    appInstanceId,
                    dataHolder,
                    listener)
        }

    }

    // The default appInstanceId is read from dataHolder when deleteAppInstance is called, before
    // any refresh runs. The method returns whatever refreshTokenAutomatically returns, which is
    // Unit.
    fun deleteAppInstance(appInstanceId: String = dataHolder.appInstanceId) = refreshTokenAutomatically {
        val authorisation = OAuthApiUtils.getAuthorisation(accessToken)
        AppInstanceController().deleteAppInstance(authorisation,
                appInstanceId,
                dataHolder)
    }

    // Both listeners are optional and default to null.
    fun fetchAppInstances(
        appAcronym: String,
        appService: String,
        deviceId: String,
        networkResultListener: NetworkResultListener? = null,
        listener: OauthInitListener? = null) {

        refreshTokenAutomatically {
            val authorisation = OAuthApiUtils.getAuthorisation(accessToken)
            AppInstanceController().fetchAppInstance(authorisation,
                    appAcronym,
                    appService,
                    deviceId,
                    dataHolder,
                    networkResultListener,
                    listener)
        }
    }

    fun createTransaction(googleEmail: String? = null,
                          transactionDataHolder: TransactionDataHolder,
                          networkResultListener: NetworkResultListener) {
        Log.d(TAG, ::createTransaction.name)
        refreshTokenAutomatically {
            // The transaction is sent with the permanent token only. In an anonymous-only session
            // that token is empty.
            TransactionsController().createTransaction(dataHolder.permanentAccessToken,
                    googleEmail, dataHolder, transactionDataHolder, networkResultListener)
        }
    }

    fun createDeviceEvent(eventType: String,
                          deviceId: String,
                          hardwareId: String,
                          parameters: HashMap<String, String>,
                          networkResultListener: NetworkResultListener) {
        refreshTokenAutomatically {
            val authorisation = OAuthApiUtils.getAuthorisation(accessToken)
            // The authorisation is built after the refresh check, the same way as in the other app
            // and device calls.
            DeviceEventController().createDeviceEvent(authorisation, eventType, deviceId, hardwareId, parameters, networkResultListener)
        }

    }

    fun createAppEvent(eventType: String,
                       service: String,
                       name: String? = null,
                       params: JSONObject? = null,
                       appInstanceId: String? = null,
                       networkResultListener: NetworkResultListener) {
        refreshTokenAutomatically {
            val authorisation = OAuthApiUtils.getAuthorisation(accessToken)
            AppEventsController().createEvent(authorisation, eventType, service, name, params, appInstanceId, networkResultListener)
        }
    }


    // Decides when the given work runs. If no session exists, it runs at once. If the refresh
    // token has expired locally, it is dropped and an expiry event is posted. If the active token
    // needs refreshing, it runs only after a successful refresh. Otherwise it runs at once. The
    // work runs at most once per call and may run later on a callback.
    fun refreshTokenAutomatically(listener: () -> Unit) {
        Log.d(TAG, ::refreshTokenAutomatically.name)
        val permanentAccessToken = dataHolder.permanentAccessToken
        val anonymousAccessToken = dataHolder.anonymousAccessToken

        // With no tokens there is nothing to refresh. The work runs immediately so that, for
        // example, initOAuth can create the anonymous token.
        if (permanentAccessToken.isEmpty() && anonymousAccessToken.isEmpty()) {
            Log.e(TAG, "### no need to refresh token, oauth init not done yet ###")
            listener()
            return
        }

        // This listener is created on every call so that its success path can run this call's
        // work.
        val refreshTokenListener = object : RefreshTokenListener {
            override fun onRefreshTokenSuccess(dataHolder: OAuthDataHolder) {
                Log.d(TAG, "onRefreshTokenSuccess")
                // The refresh event is posted before the work runs, so subscribers learn of the
                // new data holder first.
                EventBus.getDefault().post(ActivePingWorker.TokenRefreshedEvent(dataHolder))
                listener()
            }

            override fun onRefreshTokenError(error: VolleyError?) {
                // On error the queued work never runs and the caller's own listener gets no
                // callback from here. A null error is dropped without being logged or forwarded.
                error?.let {
                    val errorObj = OAuthApiUtils.parseError(error)
                    val responseBody = errorObj[0]
                    val networkStatus = errorObj[1]
                    val networkStatusCode = errorObj[2]
                    Log.d(TAG, "onRefreshTokenError code: $networkStatusCode" +
                            "  status: $networkStatus" +
                            " responseBody: $responseBody")
                    // The error is forwarded only when a global listener exists. With the
                    // single-argument constructor it does not.
                    globalTokenListener?.onRefreshTokenError(error)
                }
            }

        }

        val refreshToken = dataHolder.refreshToken
        // A refresh token that has expired locally ends the call here: the expiry event is posted,
        // the work is dropped and no network refresh is attempted.
        if (OAuthApiUtils.hasRefreshTokenExpiredLocally(refreshToken)) {
            val event = OAuthRefreshTokenExpiredEvent()
            EventBus.getDefault().post(event)
            return
        }

        when {
//            permanent login
            !TextUtils.isEmpty(permanentAccessToken) -> {
                // This branch is checked first, so when both tokens are set the session is
                // refreshed as registered. Both branches use the same saved and expiration dates
                // from dataHolder.
                if (OAuthApiUtils.isTokenNeedRefresh(dataHolder.savedDate, dataHolder.expirationDate)) {
                    Log.d(TAG, "permanentToken is not empty and needed refresh - expired")
                    migrateAccessToken(refreshToken, isRegistered = true, refreshTokenListener = refreshTokenListener)
                } else {
                    // The token is still valid, so the work runs synchronously on the caller's
                    // thread.
                    listener()
                }
            }
//            anonymous login
            !TextUtils.isEmpty(anonymousAccessToken) -> {
                // This branch is reached only when the permanent token is empty, so the refresh is
                // sent with isRegistered false.
                if (OAuthApiUtils.isTokenNeedRefresh(dataHolder.savedDate, dataHolder.expirationDate)) {
                    Log.d(TAG, "AnonymousAccessToken is not empty and needed refresh - expired")
                    migrateAccessToken(refreshToken, isRegistered = false, refreshTokenListener = refreshTokenListener)
                } else {
                    listener()
                }
            }
        }

    }

}
