/*
 * One loaded page of product cards and categories, plus a flag for more pages.
 */
package com.lorvero.lorvero.ui.shop

data class ShopShowcasePage(
    val items: List<ShopProductCard>,
    val categories: List<ShopCategory>,
    val hasMore: Boolean
)
