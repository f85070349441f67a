/*
 * Immutable value pairing a category id and name with its count.
 */
package com.lorvero.lorvero.ui.shop

data class ShopCategoryCount(
    val id: Int,
    val nameZh: String,
    val count: Int,
)
