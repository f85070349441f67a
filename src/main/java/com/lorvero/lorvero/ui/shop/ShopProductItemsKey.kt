/*
 * Turns a list index into the key of that product.
 */
package com.lorvero.lorvero.ui.shop

internal class ShopProductItemsKey(
    private val key: (ShopProductCard) -> Any,
    private val items: List<ShopProductCard>,
) : (Int) -> Any {
    override fun invoke(value: Int): Any = key(items[value])
}
