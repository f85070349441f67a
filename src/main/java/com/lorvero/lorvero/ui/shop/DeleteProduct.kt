/*
 * Asks ShopManageApi to delete this product by its id, using the token.
 */
package com.lorvero.lorvero.ui.shop

internal suspend fun deleteProduct(product: ShopProductCard, token: String) {
    ShopManageApi.delete(product.id, token)
}
