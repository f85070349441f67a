package com.lorvero.lorvero.ui.interpreter

import androidx.compose.runtime.DisposableEffectResult

/** Stops the replayer when the detail screen leaves composition. */
private class ReplayerDisposer(private val replayer: InterpReplayer) : DisposableEffectResult {
    /**
     * Compose calls this when the effect leaves composition or its keys change.
     */
    override fun dispose() {
        replayer.stop()
    }
}
