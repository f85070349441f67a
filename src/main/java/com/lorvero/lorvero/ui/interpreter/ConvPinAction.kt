package com.lorvero.lorvero.ui.interpreter

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.MutableState

import com.lorvero.lorvero.Graph

private class ConvPinAction(
    private val row: TChatService.ConvRow,
    private val items: LazyItemScope,
    private val convs: MutableState<List<TChatService.ConvRow>>,
) {
    suspend fun run() {
        Graph.auth.validAccessToken()?.let {
            // The request is the opposite of the row's current pinned flag.
            TChatService.convUpdate(row.id, if (row.pinned) "unpin" else "pin", null, it)
        }
        // The list is reloaded even when no request was sent.
        refresh(items, convs)
    }
}
