/*
 * Uploads one interpreter turn through InterpreterService.turnAppend, returning quietly if there
 * is no session id, no turn at idx, a turn whose original and translated texts are both empty, or
 * no valid access token.
 */
package com.lorvero.lorvero.ui.interpreter

import androidx.compose.runtime.MutableState
import com.lorvero.lorvero.Graph

internal suspend fun beginTurnAppend(
    client: InterpreterClient,
    idx: Int,
    sessionIdState: MutableState<Int?>,
) {
    val sid = sessionIdState.value ?: return
    val turn = client.turns.getOrNull(idx) ?: return
    if (turn.original.isEmpty() && turn.translated.isEmpty()) return
    val token = Graph.auth.validAccessToken() ?: return
    val dirWire = if (turn.direction == InterpreterClient.Direction.PT2ZH) "pt2zh"
                  else                                                       "zh2pt"
    // The sequence number sent is one-based, so idx 0 goes out as 1.
    InterpreterService.turnAppend(
        sid,
        idx + 1,
        dirWire,
        turn.original,
        turn.translated,
        token,
    )
}
