/*
 * Resolves an index to its item, then returns contentType applied to that item.
 */
package com.lorvero.lorvero.ui.learn

private class ContentTypeAtIndex(
    private val items: List<Any>,
    private val contentType: (item: Any) -> Any?,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        val item = items[index]
        return contentType.invoke(item)
    }
}
