/*
 * Turns an item-based span function into an index-based one by looking up the item and calling
 * span in the given scope.
 */
package com.lorvero.lorvero.ui.forex

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

private class PostCardItemSpan(private val span: LazyGridItemSpanScope.(Any) -> GridItemSpan, private val items: List<Any>) : (LazyGridItemSpanScope, Int) -> GridItemSpan { override fun invoke(p1: LazyGridItemSpanScope, p2: Int): GridItemSpan = span(p1, items[p2]) }
