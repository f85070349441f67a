package com.lorvero.lorvero.ui.interpreter

import androidx.compose.runtime.MutableState

/** Runs the screen's annotate step for the turn at [idx] with [pt]. */
internal suspend fun annotateBeginTurn(
    idx: Int,
    pt: String,
    client: InterpreterClient,
    sessionIdState: MutableState<Int?>,
) {
    // This helper takes idx and pt first, but the screen function takes client and session state
    // first.
    interpreterScreenAnnotate(client, sessionIdState, idx, pt)
}
