package com.lorvero.lorvero.ui.messages

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

/** Reloads the conversation list from the start on each emitted trigger. */
class ConversationListUnitCollector(
    private val nextCursor: MutableState<Int>,
    private val items: MutableState<List<ChatConversation>>,
    private val hasMore: MutableState<Boolean>,
) : FlowCollector<Unit> {
    /**
     * Each trigger waits for this reload to finish, so triggers never run concurrent loads.
     */
    override suspend fun emit(value: Unit) =
        conversationListLoad(nextCursor, items, hasMore, reset = true)
}
