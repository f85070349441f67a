package com.lorvero.lorvero.ui.messages

import androidx.compose.runtime.MutableState

/**
 * Shortcut for conversationListLoad with reset = true; states are passed through as given.
 */
internal suspend fun loadFirstConversationPage(
    nextCursor: MutableState<Int>,
    items: MutableState<List<ChatConversation>>,
    hasMore: MutableState<Boolean>,
) = conversationListLoad(nextCursor, items, hasMore, reset = true)
