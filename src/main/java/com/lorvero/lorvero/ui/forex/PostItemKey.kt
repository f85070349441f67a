/*
 * Builds a key from both the index and the post at that index.
 */
package com.lorvero.lorvero.ui.forex

private class PostItemKey(
    private val key: (Int, FXPost) -> Any,
    private val items: List<FXPost>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
