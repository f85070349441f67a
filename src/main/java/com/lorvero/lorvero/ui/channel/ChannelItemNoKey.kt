package com.lorvero.lorvero.ui.channel

import com.lorvero.lorvero.ui.home.FeedItem

// contentType do item no grid escalonado do canal: sempre null.
class ChannelItemNoKey(
    private val items: List<FeedItem>,
) : (Int) -> Any? {
    /**
     * Returning null puts every item in the same default content type.
     */
    override fun invoke(it: Int): Any? {
val item = items[it]
return null
    }
}
