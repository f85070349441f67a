package com.lorvero.lorvero.ui.learn

import androidx.compose.runtime.DisposableEffectResult

class SpeakActionAreaRecorderDisposable(private val recorder: LearnRecorder) : DisposableEffectResult {
    /**
     * Leaving composition cancels the recorder rather than scoring it.
     */
    override fun dispose() = recorder.cancel()
}
