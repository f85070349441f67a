/*
 * Maps a lazy-list index to the content type of the category at that index.
 */
package com.lorvero.lorvero.ui.shop

internal class ShopCategoryItemsContentType(
    private val contentType: (ShopCategoryCount) -> Any?,
    private val items: List<ShopCategoryCount>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
