/*
 * Loads conversations with reset = false, unlike the callers here that pass true to restart from
 * the start.
 */
package com.lorvero.lorvero.ui.messages

import androidx.compose.runtime.MutableState

suspend fun reloadConversationList(
    nextCursor: MutableState<Int>,
    items: MutableState<List<ChatConversation>>,
    hasMore: MutableState<Boolean>,
) {
    conversationListLoad(nextCursor, items, hasMore, reset = false)
}
