/*
 * Holds a product card's data, where title is the only non-nullable field.
 */
package com.lorvero.lorvero.ui.messages

data class ProductCardPayload(
    val title: String,
    val price: String?,
    val imageUrl: String?,
    val productUrl: String?,
)
