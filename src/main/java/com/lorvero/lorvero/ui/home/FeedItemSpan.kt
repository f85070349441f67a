/*
 * Turns an item-based span function into the index-based callback a staggered grid uses, reading
 * the item at each index.
 */
package com.lorvero.lorvero.ui.home

import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridItemSpan

/** Span provider for the feed grid. */
class FeedItemSpan(
    private val span: (Any?) -> StaggeredGridItemSpan,
    private val items: List<*>,
) : (Int) -> StaggeredGridItemSpan {
    override fun invoke(index: Int): StaggeredGridItemSpan = span(items[index])
}
