package com.lorvero.lorvero.ui.channel

import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridItemSpan
import com.lorvero.lorvero.ui.home.FeedItem

// Span do item no grid escalonado do canal, pelo indice.
class ChannelItemSpanProvider(
    private val span: (Any?) -> StaggeredGridItemSpan,
    private val items: List<FeedItem>,
) : (Int) -> StaggeredGridItemSpan {
    /**
     * Indexing throws IndexOutOfBoundsException outside items, so this list must match the grid's
     * item count.
     */
    override fun invoke(it: Int): StaggeredGridItemSpan {
val item = items[it]
return span(item)
    }
}
