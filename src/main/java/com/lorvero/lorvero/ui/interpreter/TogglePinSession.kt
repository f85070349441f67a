/*
 * Sends "unpin" for one session when s.pinned is true, else "pin", then calls items.refresh with
 * sessions.
 */
package com.lorvero.lorvero.ui.interpreter

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.MutableState

import com.lorvero.lorvero.Graph

private suspend fun togglePinSession(
    s: InterpreterService.HistorySession,
    items: LazyItemScope,
    sessions: MutableState<List<InterpreterService.HistorySession>>,
) {
    // A null token skips the update, but refresh still runs.
    Graph.auth.validAccessToken()?.let { token ->
        InterpreterService.sessionUpdate(s.id, if (s.pinned) "unpin" else "pin", null, token)
    }
    items.refresh(sessions)
}
