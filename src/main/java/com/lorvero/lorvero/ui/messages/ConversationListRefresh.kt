/*
 * Shows the refresh flag while the conversation list reloads from the start, then clears it.
 */
package com.lorvero.lorvero.ui.messages

import androidx.compose.runtime.MutableState

suspend fun conversationListRefresh(
    refreshing: MutableState<Boolean>,
    nextCursor: MutableState<Int>,
    items: MutableState<List<ChatConversation>>,
    hasMore: MutableState<Boolean>,
) {
    setConversationListRefreshing(refreshing, true)
    // Passing reset = true restarts paging rather than adding to the current list.
    conversationListLoad(nextCursor, items, hasMore, reset = true)
    setConversationListRefreshing(refreshing, false)
}
