package com.brarilia.vpn.util.purchase

interface IPurchase {
    fun purchase(sku: String, upsellType: Int, source: String)
}
