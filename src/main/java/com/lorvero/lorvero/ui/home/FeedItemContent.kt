package com.lorvero.lorvero.ui.home

import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect

/** Renders one feed grid card and asks the view model to load more for it. */
class FeedItemContent(
    private val items: List<*>,
    private val feedPlayer: androidx.media3.exoplayer.ExoPlayer,
    private val onOpenDetail: (String, Int) -> Unit,
    private val vm: HomeViewModel,
    private val activeVideoId: androidx.compose.runtime.State<String?>,
) {
    @Composable
    operator fun invoke(scope: LazyStaggeredGridItemScope, index: Int) {
        // Any element that is not a FeedItem makes this cast throw.
        val item = items[index] as FeedItem
        // Only the card whose id matches the active video id receives the shared player; every
        // other card gets null.
        FeedCard(
            item,
            if (activeVideoId.value == item.id) feedPlayer else null,
            {
                // The numeric detail id is the part of the item id after the last '-'.
                val detailId = item.id.substringAfterLast('-').toIntOrNull()
                // For example, "movie-42" opens ("movie", 42); an id with a non-numeric tail makes
                // the tap do nothing.
                if (detailId != null) onOpenDetail(item.type, detailId)
            },
        )
        // Keyed on the id, so this runs each time the item enters composition, not on every
        // recomposition.
        LaunchedEffect(item.id) { vm.loadMoreIfNeeded(item) }
    }
}
