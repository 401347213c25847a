package com.brarilia.common.sso.nativeauth

/**
 * Posted on the EventBus when the refresh token is dead and the user must sign in again.
 */
class OAuthRefreshTokenExpiredEvent
