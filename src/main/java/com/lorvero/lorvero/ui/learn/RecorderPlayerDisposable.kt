/*
 * On disposal, cancels the recorder and then stops the player.
 */
package com.lorvero.lorvero.ui.learn

import androidx.compose.runtime.DisposableEffectResult

class RecorderPlayerDisposable(
    private val recorder: LearnCommentRecorder,
    private val player: LearnPlayer,
) : DisposableEffectResult {
    override fun dispose() {
        recorder.cancel()
        player.stop()
    }
}
