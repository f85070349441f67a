package com.lorvero.lorvero.ui.channel

import com.lorvero.lorvero.ui.home.FeedItem

/** Maps a list index to the key of the item at that index. */
internal class ItemKeyFunction(
    private val key: (Any?) -> Any,
    private val items: List<FeedItem>,
) : (Int) -> Any {
    /**
     * Lazy layouts require unique keys; index must be within items.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
