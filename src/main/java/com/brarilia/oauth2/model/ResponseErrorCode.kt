package com.brarilia.oauth2.model

import com.brarilia.common.R

/**
 * Result codes of the sign-in screens for backend failures, each with its message.
 */
object ResponseErrorCode {

    /** Result code of a failure the backend did not explain. */
    private const val UNKNOWN_BACKEND_ERROR = 50

    /** The result code and the string resource of its message. */
    fun getUnknownBackendError(): Pair<Int, Int> = Pair(UNKNOWN_BACKEND_ERROR, R.string.web_error_unknown_error)
}
