/*
 * Turns a TransactionDataHolder into a "transactions" JSON:API document tied to this device, and
 * posts it through NetworkManager.createTransaction.
 */
package com.brarilia.oauth2.controller

import com.brarilia.oauth2.model.TransactionDataHolder
import com.brarilia.oauth2.model.listener.NetworkResultListener
import com.brarilia.oauth2.model.listener.OAuthDataHolder
import com.brarilia.oauth2.network.NetworkManager
import com.brarilia.oauth2.utils.OAuthApiUtils
import com.brarilia.oauth2.utils.OAuthApiUtils.OauthParams
import org.json.JSONObject

/**
 * Reports a store purchase to the account backend, which turns it into a licence.
 */
class TransactionsController {

    fun createTransaction(token: String, googleEmail: String?, dataHolder: OAuthDataHolder,
                          transaction: TransactionDataHolder, listener: NetworkResultListener) {
        // putOpt leaves out members whose value is null, so a missing order id, price or other
        // optional field is not sent. runtime and subscription are plain Ints and always present.
        // The gateway is fixed to "google", and the purchase token goes under PURCHASE_ID. The sku
        // and the Google account email nest under the third-party details.
        val attributes = JSONObject()
                .putOpt(OauthParams.ORDER_ID, transaction.orderId)
                .putOpt(OauthParams.PRICE, transaction.price)
                .putOpt(OauthParams.CURRENCY, transaction.currency)
                .put(OauthParams.RUNTIME, transaction.runtime)
                .putOpt(OauthParams.PURCHASE_TYPE, transaction.purchaseType)
                .put(OauthParams.SUBSCRIPTION, transaction.subscription)
                .putOpt(OauthParams.SUBSCRIPTION_TYPE, transaction.period)
                .putOpt(OauthParams.SERVICE, transaction.acronym)
                .putOpt(OauthParams.PACKAGE_NAME, transaction.packageName)
                .put(OauthParams.PAYMENT_GATEWAY, "google")
                .putOpt(OauthParams.PURCHASE_ID, transaction.token)
                .put(OauthParams.THIRD_PARTY_DETAILS, JSONObject().putOpt("sku", transaction.sku).putOpt(OauthParams.EMAIL, googleEmail))
        // The device id comes from the session holder. If it is null, org.json's put drops the id
        // member and the relation carries only its type.
        val data = JSONObject().put(OauthParams.TYPE, "transactions").put(OauthParams.ATTRIBUTES, attributes)
                .put(OauthParams.RELATIONSHIPS, JSONObject().put(OauthParams.DEVICE,
                        NetworkManager.relation(OauthParams.TYPE_DEVICES, dataHolder.oEdeviceId)))
        // The raw token is wrapped by OAuthApiUtils.getAuthorisation here, so callers pass the
        // bare access token.
        NetworkManager.createTransaction(OAuthApiUtils.getAuthorisation(token), JSONObject().put(OauthParams.DATA, data), listener)
    }
}
