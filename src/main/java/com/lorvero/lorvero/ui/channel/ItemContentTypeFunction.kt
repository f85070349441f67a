package com.lorvero.lorvero.ui.channel

import com.lorvero.lorvero.ui.home.FeedItem

/** Maps a list index to the content type of the item at that index. */
internal class ItemContentTypeFunction(
    private val contentType: (Any?) -> Any?,
    private val items: List<FeedItem>,
) : (Int) -> Any? {
    /**
     * Index must be within items, which is fixed at construction.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
