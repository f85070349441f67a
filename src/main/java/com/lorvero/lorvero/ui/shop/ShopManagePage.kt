/*
 * Bundles one page of product cards with a more-pages flag, status totals, per-category counts and
 * shop visibility.
 */
package com.lorvero.lorvero.ui.shop

data class ShopManagePage(
    val items: List<ShopProductCard>,
    val hasMore: Boolean,
    val activeCount: Int,
    val inactiveCount: Int,
    val deletedCount: Int,
    val categoryCounts: List<ShopCategoryCount>,
    val shopVisible: Boolean,
)
