package com.lorvero.lorvero.ui.messages

import androidx.compose.runtime.MutableState

/** Runs a conversation action, then reloads the list from the start. */
suspend fun runThenReloadConversationList(
    action: suspend () -> Unit,
    nextCursor: MutableState<Int>,
    items: MutableState<List<ChatConversation>>,
    hasMore: MutableState<Boolean>,
) {
    // Reload waits for action to return; an exception from action skips it.
    action()
    conversationListLoad(nextCursor, items, hasMore, reset = true)
}
