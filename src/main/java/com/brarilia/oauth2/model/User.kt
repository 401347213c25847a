package com.brarilia.oauth2.model

import com.brarilia.common.authentication.oauth2.model.Partner

/**
 * A user as sent to the account backend when it is created (anonymous, or with email and password).
 */
class User {
    var partner: Partner? = null
    var country: String? = null
    var language: String? = null
    var gdpr_consent: String? = null
    var email: String? = null
    var password: String? = null
    var firstName: String? = null
}
