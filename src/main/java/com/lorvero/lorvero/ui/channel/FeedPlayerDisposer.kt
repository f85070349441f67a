package com.lorvero.lorvero.ui.channel

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

// Libera o player do feed quando o DisposableEffect sai de cena.
class FeedPlayerDisposer(
    private val feedPlayer: ExoPlayer,
) : DisposableEffectResult {
    /**
     * A released ExoPlayer cannot be reused, so a restarted effect needs a new one.
     */
    override fun dispose() {
        feedPlayer.release()
    }
}
