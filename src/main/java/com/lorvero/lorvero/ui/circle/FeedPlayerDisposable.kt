package com.lorvero.lorvero.ui.circle

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

/** 播放器资源清理器 */
class FeedPlayerDisposable(private val feedPlayer: ExoPlayer) : DisposableEffectResult {
    /**
     * After release this player must not be used again; create a new one.
     */
    override fun dispose() { feedPlayer.release() }
}
