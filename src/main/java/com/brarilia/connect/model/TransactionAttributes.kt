/*
 * Holds the attributes of a transaction, filled by Gson from JSON whose snake_case keys each map
 * through @SerializedName to a Kotlin property. Every property is nullable, so a missing or null
 * key yields a null or default value rather than a parse failure.
 */
package com.brarilia.connect.model

import com.google.gson.annotations.SerializedName

/**
 * Because every constructor parameter has a default, Kotlin generates a no-arg constructor, so a
 * key absent from the JSON keeps its default (null, or 0 for the Int fields), while an explicit
 * JSON null replaces it. Properties from paymentGateway onward are var and can be changed after
 * parsing; the earlier ones are fixed.
 */
data class TransactionAttributes(
        @SerializedName("activation_code")
        val activationCode: String? = null,
        @SerializedName("activation_code_status")
        val activationCodeStatus: String? = null,
        @SerializedName("country")
        val country: String? = null,
        @SerializedName("date_create")
        val dateCreate: String? = null,
        @SerializedName("date_expire")
        val dateExpire: String? = null,
        @SerializedName("language")
        val language: String? = null,
        @SerializedName("max_activations")
        val maxActivations: Int? = 0,
        @SerializedName("operation")
        val operation: String? = null,
        @SerializedName("payment_source")
        val paymentSource: String? = null,
        @SerializedName("payment_transaction_id")
        val paymentTransactionId: String? = null,
        @SerializedName("payment_type")
        val paymentType: String? = null,
        @SerializedName("runtime_unit")
        val runtimeUnit: String? = null,
        @SerializedName("subscription_ctl")
        val subscriptionCtl: Int? = 0,
        @SerializedName("payment_gateway")
        var paymentGateway: String? = null,
        @SerializedName("order_id")
        var orderId: String? = null,
        @SerializedName("price")
        var price: String? = null,
        @SerializedName("users")
        var users: String? = null,
        @SerializedName("currency")
        var currency: String? = null,
        @SerializedName("runtime")
        var runtime: Int? = 0,
        @SerializedName("subscription_type")
        var subscriptionType: String? = null,
        @SerializedName("subscription")
        var subscription: Int? = 0,
        @SerializedName("purchase_type")
        var purchaseType: String? = null,
        @SerializedName("transaction_date")
        var transactionDate: String? = null
) : Attributes()
