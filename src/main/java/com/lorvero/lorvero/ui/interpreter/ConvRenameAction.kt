package com.lorvero.lorvero.ui.interpreter

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.MutableState

import com.lorvero.lorvero.Graph

private class ConvRenameAction(
    private val row: TChatService.ConvRow,
    private val renameText: MutableState<String>,
    private val items: LazyItemScope,
    private val convs: MutableState<List<TChatService.ConvRow>>,
) {
    suspend fun run() {
        // Without a token the rename is skipped, but the list still refreshes.
        Graph.auth.validAccessToken()?.let {
            // Only the trimmed text is sent.
            TChatService.convUpdate(row.id, "rename", renameText.value.trim(), it)
        }
        refresh(items, convs)
    }
}
