/*
 * Ties the interpreter screen's teardown to a Compose DisposableEffect: when the effect leaves
 * composition, dispose passes the replayer, client, scope and session-id state to
 * interpreterScreenEndSession.
 */
package com.lorvero.lorvero.ui.interpreter

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class InterpreterScreenDisposable(
    private val replayer: InterpReplayer,
    private val client: InterpreterClient,
    private val scope: CoroutineScope,
    private val sessionIdState: MutableState<Int?>,
) : DisposableEffectResult {
    override fun dispose() {
        interpreterScreenEndSession( replayer, client, scope, sessionIdState )
    }
}
