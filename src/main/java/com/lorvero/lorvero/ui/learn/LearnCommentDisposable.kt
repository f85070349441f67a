/*
 * Disposal result that cancels the comment recorder and then stops the player when the effect
 * leaves composition.
 */
package com.lorvero.lorvero.ui.learn

import androidx.compose.runtime.DisposableEffectResult

private class LearnCommentDisposable(
    private val recorder: LearnCommentRecorder,
    private val player: LearnPlayer,
) : DisposableEffectResult {
    override fun dispose() {
        recorder.cancel()
        player.stop()
    }
}
