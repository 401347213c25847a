package com.brarilia.oauth2.model

import com.brarilia.common.R

/**
 * Error codes the sign-in screens hand around, each with the text shown for it.
 */
object ResponseErrorCode {

    const val UNKNOWN_BACKEND_ERROR = 46

    /** The code (first) and the text (second) of an error the backend did not explain. */
    @JvmStatic
    fun getUnknownBackendError(): Pair<Int, Int> = Pair(UNKNOWN_BACKEND_ERROR, R.string.backend_unknown_error)
}
