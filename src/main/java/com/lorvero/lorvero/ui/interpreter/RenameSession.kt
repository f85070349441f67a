/*
 * Sends a "rename" sessionUpdate with the trimmed text from renameText, then calls items.refresh
 * with the shared sessions state.
 */
package com.lorvero.lorvero.ui.interpreter

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.MutableState

import com.lorvero.lorvero.Graph

private suspend fun renameSession(
    s: InterpreterService.HistorySession,
    renameText: MutableState<String>,
    items: LazyItemScope,
    sessions: MutableState<List<InterpreterService.HistorySession>>,
) {
    // A null token sends nothing; trimming turns "  Notes " into "Notes".
    Graph.auth.validAccessToken()?.let { token ->
        InterpreterService.sessionUpdate(s.id, "rename", renameText.value.trim(), token)
    }
    items.refresh(sessions)
}
