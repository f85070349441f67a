package com.lorvero.lorvero.ui.messages

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector
import org.json.JSONObject

/**
 * Reloads the conversation list from the start whenever a JSON event is
 * emitted; the event payload itself is ignored.
 */
class ConversationListPageCollector(
    private val nextCursor: MutableState<Int>,
    private val items: MutableState<List<ChatConversation>>,
    private val hasMore: MutableState<Boolean>,
) : FlowCollector<JSONObject> {
    /**
     * Emit suspends until the full reload returns, so the upstream flow waits rather than
     * overlapping reloads.
     */
    override suspend fun emit(value: JSONObject) =
        conversationListLoad(nextCursor, items, hasMore, reset = true)
}
