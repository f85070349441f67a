/*
 * Toggles a conversation's pin, then reloads the list from the start.
 */
package com.lorvero.lorvero.ui.messages

import androidx.compose.runtime.MutableState
import com.lorvero.lorvero.Graph

suspend fun togglePinAndReload(
    conv: ChatConversation,
    nextCursor: MutableState<Int>,
    items: MutableState<List<ChatConversation>>,
    hasMore: MutableState<Boolean>,
) {
    (Graph.auth.validAccessToken())?.let { ChatService.togglePin(conv.id, it) }
    // This runs even without a token, when the pin toggle is skipped.
    conversationListLoad(nextCursor, items, hasMore, reset = true)
}
