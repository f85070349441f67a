/*
 * Renders one cell of the staggered-grid channel feed and launches a load effect for that cell's
 * item. The grid calls invoke with an index into the items list captured at construction, and a
 * FeedCard draws that item with a remembered open handler. The shared video player goes only to
 * the cell whose id matches the active video id state, so reading that state here recomposes cells
 * when the active video changes. A ChannelLoadEffect gets the item, the current tab and key, and
 * the caller's mutable states by reference, so all cells share one list, paging and filter state.
 */
package com.lorvero.lorvero.ui.channel

import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.media3.exoplayer.ExoPlayer
import com.lorvero.lorvero.ui.home.FeedCard
import com.lorvero.lorvero.ui.home.FeedItem
import com.lorvero.lorvero.ui.publish.SceneCategory

/**
 * Item content for the staggered-grid channel feed: renders a [FeedCard] for
 * the item at the given index and starts the channel load effect keyed on its id.
 */
internal class StaggeredFeedItemContent(
    private val items: List<FeedItem>,
    private val feedPlayer: ExoPlayer?,
    private val onOpenDetail: (String, Int) -> Unit,
    private val currentTab: ChannelTab,
    private val currentKey: String,
    private val activeVideoIdState: State<String?>,
    private val itemsState: MutableState<List<FeedItem>>,
    private val loadingState: MutableState<Boolean>,
    private val hasMoreState: MutableState<Boolean>,
    private val positionState: MutableState<String?>,
    private val positionGroupState: MutableState<Pair<String, String>?>,
    private val jobTypeState: MutableState<Pair<String, String>?>,
    private val companyTypeState: MutableState<Pair<String, String>?>,
    private val housingCatState: MutableState<SceneCategory?>,
    private val itemTypeState: MutableState<String?>,
    private val itemGroupState: MutableState<Pair<String, String>?>,
    private val serviceTypeState: MutableState<String?>,
    private val serviceGroupState: MutableState<Pair<String, String>?>,
    private val productCatState: MutableState<Pair<Int, String>?>,
    private val estadoState: MutableState<String?>,
    private val activeQueryState: MutableState<String>,
    private val presetLeftoverState: MutableState<Map<String, String>>,
    private val cursorState: MutableState<String?>,
    private val loadedState: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyStaggeredGridItemScope, index: Int) {
        // The index must be below items.size, so the grid must be built over this same list; an
        // index equal to the size throws IndexOutOfBoundsException.
        val feedItem = items[index]
        // Only the card of the currently active video gets the player.
        val cardPlayer = if (activeVideoIdState.value == feedItem.id) feedPlayer else null
        // With active id "a", the item with id "a" gets feedPlayer and all other cards get null;
        // if feedPlayer is null, no card gets a player.
        FeedCard(
            feedItem,
            player = cardPlayer,
            onOpenDetail = remember(feedItem, onOpenDetail) { SceneChannelItemOpener(feedItem, onOpenDetail) },
        )
        // Keyed on the item id alone, the effect is cancelled and relaunched only when this cell
        // shows an item with a different id.
        LaunchedEffect(
            feedItem.id,
            remember(feedItem, currentTab, currentKey) {
                // Remembered on item, tab and key, this block is rebuilt when any of them changes,
                // yet a running effect keeps its original block until the id key changes.
                ChannelLoadEffect(
                    feedItem,
                    itemsState,
                    loadingState,
                    hasMoreState,
                    currentTab,
                    positionState,
                    positionGroupState,
                    jobTypeState,
                    companyTypeState,
                    housingCatState,
                    itemTypeState,
                    itemGroupState,
                    serviceTypeState,
                    serviceGroupState,
                    productCatState,
                    currentKey,
                    estadoState,
                    activeQueryState,
                    presetLeftoverState,
                    cursorState,
                    loadedState,
                )
            },
        )
    }
}
