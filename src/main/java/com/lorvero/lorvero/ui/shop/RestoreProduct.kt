/*
 * Restores the product by id through ShopManageApi, with the fixed status "inactive".
 */
package com.lorvero.lorvero.ui.shop

internal suspend fun restoreProduct(product: ShopProductCard, token: String) {
    ShopManageApi.restore(product.id, "inactive", token)
}
