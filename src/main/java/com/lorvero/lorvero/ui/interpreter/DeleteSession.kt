/*
 * Sends a "delete" sessionUpdate for one history session, then calls items.refresh with the shared
 * sessions state.
 */
package com.lorvero.lorvero.ui.interpreter

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.MutableState

import com.lorvero.lorvero.Graph

private suspend fun deleteSession(
    s: InterpreterService.HistorySession,
    items: LazyItemScope,
    sessions: MutableState<List<InterpreterService.HistorySession>>,
) {
    // A null token skips the update, but refresh still runs.
    Graph.auth.validAccessToken()?.let { token ->
        InterpreterService.sessionUpdate(s.id, "delete", null, token)
    }
    items.refresh(sessions)
}
