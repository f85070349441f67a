/*
 * Maps a grid index to a span by running span on that image, with the grid's span scope as its
 * receiver.
 */
package com.lorvero.lorvero.ui.search

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

internal class LazyGridSpanLookup(
    private val span: LazyGridItemSpanScope.(GalleryImage) -> GridItemSpan,
    private val items: List<GalleryImage>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(
        p1: LazyGridItemSpanScope,
        p2: Int,
    ): GridItemSpan {
        // with(p1) supplies the receiver that span needs, giving it values such as maxLineSpan.
        with(p1) { return span(items[p2]) }
    }
}
