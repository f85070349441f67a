/*
 * Holds an item's id, name, price and a stock status that may be null.
 */
package com.lorvero.lorvero.ui.shop

data class ShopSku(
    val id: Int,
    val name: String,
    val price: Double,
    val stockStatus: String?
)
