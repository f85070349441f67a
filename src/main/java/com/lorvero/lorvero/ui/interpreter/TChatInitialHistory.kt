/*
 * Opens a stored conversation by fetching its newest history page and, only on success, replacing
 * the shown messages and resetting the conversation and scroll flags.
 */
package com.lorvero.lorvero.ui.interpreter

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.lorvero.lorvero.Graph

/** 打开会话：加载该会话最新一页历史，UI 展示切到该会话。 */
internal suspend fun loadInitialHistory(
    row: TChatService.ConvRow,
    messages: SnapshotStateList<TChatService.Message>,
    conversationId: MutableState<Int>,
    forceNewConversation: MutableState<Boolean>,
    initialScrollDone: MutableState<Boolean>,
    canLoadMore: MutableState<Boolean>,
) {
    // Without a valid token, nothing is fetched and no state changes.
    val token = Graph.auth.validAccessToken() ?: return
    runCatching {
        TChatService.history(null, row.id, token)
    }.onSuccess { page ->
        conversationId.value = page.conversationId
        forceNewConversation.value = false
        initialScrollDone.value = false
        messages.clear()
        // The page is reversed so the list runs oldest first, which loadOlderHistory relies on for
        // its cursor.
        messages.addAll(page.messages.reversed())
        // A page of 30 or more keeps paging enabled, while 12 messages, for example, turns it off.
        canLoadMore.value = page.messages.size >= 30
    }
}
