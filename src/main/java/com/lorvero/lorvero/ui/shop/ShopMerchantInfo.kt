/*
 * Holds a merchant's id, name, certification flag and optional logo URL, city and state.
 */
package com.lorvero.lorvero.ui.shop

data class ShopMerchantInfo(
    val userId: Int,
    val name: String,
    val logoUrl: String?,
    val certified: Boolean,
    val city: String?,
    val state: String?
)
