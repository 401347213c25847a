package com.brarilia.oauth2.model

/**
 * A store purchase reported to the account backend.
 */
class TransactionDataHolder(val orderId: String?,
                            val price: String?,
                            val currency: String?,
                            val runtime: Int,
                            val purchaseType: String?,
                            val subscription: Int,
                            val period: String?,
                            val acronym: String?,
                            val packageName: String?,
                            val sku: String?,
                            val token: String?)
