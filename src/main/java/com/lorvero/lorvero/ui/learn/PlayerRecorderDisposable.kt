package com.lorvero.lorvero.ui.learn

import androidx.compose.runtime.DisposableEffectResult

class PlayerRecorderDisposable(
    private val player: LearnPlayer,
    private val recorder: LearnRecorder,
) : DisposableEffectResult {
    /**
     * Stops playback and discards any unfinished recording when disposed.
     */
    override fun dispose() {
        player.stop()
        recorder.cancel()
    }
}
