package com.brarilia.connect

import com.brarilia.connect.model.AuthorizationGrant
import com.brarilia.connect.model.ConnectResponse
import com.brarilia.connect.model.OAuthToken
import kotlinx.coroutines.sync.withLock
import retrofit2.HttpException

/**
 * Refreshes the expired token of the user and persists the new one.
 *
 * @param[onResult] a block where [OAuthToken] is given back
 * @param[expiredToken] the expired token to refresh
 */
suspend fun ConnectClient.refreshTokenWithLock(
        onResult: (ConnectResponse<OAuthToken>) -> Unit,
        expiredToken: OAuthToken
)
= this.oauthMutex.withLock {
    // Holding oauthMutex makes concurrent refreshes run one at a time.
    val name = "refreshToken"
    try {
        val grant = AuthorizationGrant(
            grantType = "refresh_token",
            clientId = this.clientId,
            refreshToken = expiredToken.refreshToken
        )
        val result = refreshToken(basicToken, grant)
        // The new token keeps the grant type of the expired one.
        result.grantType = expiredToken.grantType
        // The token is saved before onResult runs, so the callback sees the stored token.
        tokenPersist.save(result)
        onResult(ConnectResponse.Success(result))
    } catch (ex: HttpException) {
        onResult(parseError(ex))
    } catch (ex: Exception) {
        val fatal = ex.wrapException(OAuthToken::class)
        this.logger.error("guardExceptions", "fatal exception executing '$name'", fatal)
        // "-1" marks failures that are not HTTP errors.
        onResult(ConnectResponse.Error(
                status = "-1",
                message = "fatal exception executing '$name' $fatal"
        ))
    }
}
