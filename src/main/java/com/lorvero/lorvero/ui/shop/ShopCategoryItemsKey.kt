/*
 * Turns a list index into the key of that category.
 */
package com.lorvero.lorvero.ui.shop

internal class ShopCategoryItemsKey(
    private val key: (ShopCategoryCount) -> Any,
    private val items: List<ShopCategoryCount>,
) : (Int) -> Any {
    override fun invoke(value: Int): Any = key(items[value])
}
