/*
 * Opens an existing conversation by loading its history and resetting the view state to show it,
 * then stages the file at path as a pending attachment.
 */
package com.lorvero.lorvero.ui.interpreter

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.lorvero.lorvero.Graph

internal class HistoryLoader(
    private val path: String,
    private val row: TChatService.ConvRow,
    private val messages: SnapshotStateList<TChatService.Message>,
    private val conversationId: MutableState<Int>,
    private val forceNewConversation: MutableState<Boolean>,
    private val initialScrollDone: MutableState<Boolean>,
    private val canLoadMore: MutableState<Boolean>,
    private val pending: SnapshotStateList<PendingAttachment>,
    private val errorText: MutableState<String>,
) {
    suspend fun load() {
        // Without a token nothing happens, not even staging the file.
        val token = Graph.auth.validAccessToken() ?: return
        val hist = runCatching { TChatService.history(null, row.id, token) }.getOrNull()
        if (hist != null) {
            conversationId.value = hist.conversationId
            forceNewConversation.value = false
            initialScrollDone.value = false
            messages.clear()
            messages.addAll(hist.messages.reversed())
            // At least 30 returned messages enables loading older ones, so 12 messages means there
            // is nothing more to fetch.
            canLoadMore.value = hist.messages.size >= 30
        }
        // This runs even when the history fetch failed.
        stageFilePath(pending, errorText, path)
    }
}
