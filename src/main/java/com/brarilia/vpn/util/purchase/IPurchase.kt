package com.brarilia.vpn.util.purchase

/**
 * A screen that can start a purchase.
 */
interface IPurchase {
    fun purchase(sku: String, upsellType: Int, source: String)
}
