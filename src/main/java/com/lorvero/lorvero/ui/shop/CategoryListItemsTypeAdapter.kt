/*
 * Maps a list index to the content type for that index's ShopCategory, which may be null.
 */
package com.lorvero.lorvero.ui.shop

class CategoryListItemsTypeAdapter(
    private val contentType: (com.lorvero.lorvero.ui.shop.ShopCategory) -> Any?,
    private val items: List<ShopCategory>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType.invoke(this.items[index])
    }
}
