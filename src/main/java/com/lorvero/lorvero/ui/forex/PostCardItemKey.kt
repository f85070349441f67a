/*
 * Turns an index into a key by calling key on items[index].
 */
package com.lorvero.lorvero.ui.forex

private class PostCardItemKey(
    private val key: (Any?) -> Any,
    private val items: List<FXPost>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
