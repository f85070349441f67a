package com.lorvero.lorvero.ui.home

import androidx.compose.runtime.DisposableEffectResult

/** Releases the feed player on dispose. */
class FeedPlayerDisposer(
    private val player: androidx.media3.exoplayer.ExoPlayer,
) : DisposableEffectResult {
    override fun dispose() {
        // A released player cannot be used again, so nothing may touch it after dispose.
        player.release()
    }
}
