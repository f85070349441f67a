/*
 * Resolves an index to its item, then returns that item's non-null key.
 */
package com.lorvero.lorvero.ui.learn

private class KeyAtIndex(
    private val items: List<Any>,
    private val key: (item: Any) -> Any,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        val item = items[index]
        return key.invoke(item)
    }
}
