/*
 * Maps a lazy-list index to the content type of the product at that index.
 */
package com.lorvero.lorvero.ui.shop

internal class ShopProductItemsContentType(
    private val contentType: (ShopProductCard) -> Any?,
    private val items: List<ShopProductCard>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
