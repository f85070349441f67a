/*
 * Adapts an item-level content-type function to index lookups over a fixed list.
 */
package com.lorvero.lorvero.ui.shop

internal class ItemContentTypeLookup(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
