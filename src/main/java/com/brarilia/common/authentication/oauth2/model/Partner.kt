package com.brarilia.common.authentication.oauth2.model

/**
 * The partner (reseller) a user or device belongs to; only its id is sent.
 */
class Partner {
    var id: String? = null
}
