/*
 * Maps a list index to the key function's result for the ShopCategory at that index.
 */
package com.lorvero.lorvero.ui.shop

class CategoryTabItemsKeyAdapter(
    private val key: (com.lorvero.lorvero.ui.shop.ShopCategory) -> Any,
    private val items: List<ShopCategory>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
