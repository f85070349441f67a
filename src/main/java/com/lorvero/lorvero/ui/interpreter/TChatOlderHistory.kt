/*
 * Prepends older messages to the current conversation, using the id of the first shown message as
 * the paging cursor.
 */
package com.lorvero.lorvero.ui.interpreter

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.lorvero.lorvero.Graph

/** 加载更早消息：以首条消息为游标向前翻页。 */
internal suspend fun loadOlderHistory(
    messages: SnapshotStateList<TChatService.Message>,
    conversationId: MutableState<Int>,
    canLoadMore: MutableState<Boolean>,
) {
    val token = Graph.auth.validAccessToken() ?: return
    // An empty list has no cursor, so nothing is requested.
    val beforeId = messages.firstOrNull()?.id ?: return
    runCatching {
        TChatService.history(beforeId, conversationId.value, token)
    }.onSuccess { older ->
        messages.addAll(0, older.messages.reversed())
        // The same 30-message rule as the first page decides whether paging continues.
        canLoadMore.value = older.messages.size >= 30
    }
}
