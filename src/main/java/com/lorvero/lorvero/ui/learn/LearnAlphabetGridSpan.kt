package com.lorvero.lorvero.ui.learn

private class LearnAlphabetGridSpan(
    private val items: List<LearnItem>,
    private val span: (androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope, Int, LearnItem) -> androidx.compose.foundation.lazy.grid.GridItemSpan,
) : (androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope, Int) -> androidx.compose.foundation.lazy.grid.GridItemSpan {
    /**
     * Adapts a per-item span function to the grid's (scope, index) form. An out-of-range index
     * throws on the lookup.
     */
    override fun invoke(
        spanScope: androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope,
        index: Int,
    ): androidx.compose.foundation.lazy.grid.GridItemSpan = span(spanScope, index, items[index])
}
