package com.brarilia.common.licensing.events

import com.brarilia.common.licensing.models.restful.License

/**
 * Posted when a licence check ends: success with the licences found, or the kind of error.
 */
class CheckLicensingResultsEvent(val success: Boolean, val errorType: ErrorType?, val licenses: List<License>?) {

    constructor(success: Boolean, licenses: List<License>?) : this(success, null, licenses)

    var hasUnprocessedPurchase: Boolean = false

    enum class ErrorType {
        UNKNOWN,
        ASSOCIATED_OTHER_EMAIL,
        BACKEND_QUERY_LICENSES,
        BACKEND_PROCESS_PURCHASE,
        INVALID_OAUTH_TOKEN,
        BACKEND_EXPIRED_LICENSE,
        BACKEND_INVALID_PURCHASE
    }
}
