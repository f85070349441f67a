package com.lorvero.lorvero.ui.channel

import com.lorvero.lorvero.ui.home.FeedItem

// Key do item no grid escalonado do canal, pelo indice.
class ChannelItemKeyProvider(
    private val key: (Any?) -> Any,
    private val items: List<FeedItem>,
) : (Int) -> Any {
    /**
     * The index must be within items, so this list must match the grid's item count.
     */
    override fun invoke(it: Int): Any {
val item = items[it]
return key(item)
    }
}
