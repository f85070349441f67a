/*
 * Releases audio when the Compose effect is disposed, cancelling the recorder before stopping the
 * player.
 */
package com.lorvero.lorvero.ui.learn

import androidx.compose.runtime.DisposableEffectResult

/**
 * 页面销毁时取消录音并停止播放。
 */
class PracticeDisposeEffect(
    private val recorder: LearnRecorder,
    private val player: LearnPlayer,
) : DisposableEffectResult {
    override fun dispose() {
        recorder.cancel() // 页面销毁时取消录音（如录音中途离开）
        player.stop()     // 页面销毁时停止播放
    }
}
