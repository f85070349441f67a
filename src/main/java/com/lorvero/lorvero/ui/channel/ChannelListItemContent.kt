/*
 * Renders one row of the linear channel list and launches a load effect for that row's item. The
 * lazy list calls invoke with an index into the same items list captured at construction, and a
 * ChannelRowCard draws that item. A ChannelLoadEffect gets the item, the current tab and key, and
 * the caller's mutable states by reference, so all rows built by one instance read and write the
 * same list, paging and filter state.
 */
package com.lorvero.lorvero.ui.channel

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.lorvero.lorvero.ui.home.FeedItem
import com.lorvero.lorvero.ui.publish.SceneCategory

/**
 * Item content for the linear channel list: renders a [ChannelRowCard] for
 * the item at the given index and starts the channel load effect keyed on its id.
 */
internal class ChannelListItemContent(
    private val items: List<FeedItem>,
    private val onOpenDetail: (String, Int) -> Unit,
    private val currentTab: ChannelTab,
    private val currentKey: String,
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
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must fall inside items: with three items, indices 0 to 2 work and 3 throws
        // IndexOutOfBoundsException, so the lazy list must be sized from this same list.
        val feedItem = items[index]
        // The open handler is remembered on the item and callback, so the card keeps one handler
        // instance across recompositions until either one changes.
        ChannelRowCard(
            feedItem,
            onOpenDetail = remember(feedItem, onOpenDetail) { SceneChannelItemOpener(feedItem, onOpenDetail) },
        )
        // The effect is keyed on the item id only: it is cancelled and relaunched when the row
        // shows a different id, not when tab or key change.
        LaunchedEffect(
            feedItem.id,
            remember(feedItem, currentTab, currentKey) {
                // This effect is rebuilt when the item, tab or key change, but a running
                // LaunchedEffect keeps the block it started with until the id key changes.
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
