package com.lorvero.lorvero.ui.interpreter

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.lorvero.lorvero.Graph

private class ConvDeleteAction(
    private val row: TChatService.ConvRow,
    private val messages: SnapshotStateList<TChatService.Message>,
    private val conversationId: MutableState<Int>,
    private val forceNewConversation: MutableState<Boolean>,
    private val canLoadMore: MutableState<Boolean>,
    private val initialScrollDone: MutableState<Boolean>,
    private val items: LazyItemScope,
    private val convs: MutableState<List<TChatService.ConvRow>>,
) {
    suspend fun run() {
        // Without a token the server delete is skipped, yet the local reset below still runs.
        Graph.auth.validAccessToken()?.let { TChatService.convUpdate(row.id, "delete", null, it) }
        // Closing the open conversation: its messages go, the id drops to 0, a new conversation is
        // forced, and paging and the first scroll start over.
        if (row.id == conversationId.value) {
            messages.clear(); conversationId.value = 0; forceNewConversation.value = true
            canLoadMore.value = false; initialScrollDone.value = false
        }
        refresh(items, convs)
    }
}
