/*
 * Releases the given ExoPlayer when the Compose effect that returns this object leaves
 * composition.
 */
package com.lorvero.lorvero.ui.detail

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

class DetailPlayerDisposable(private val player: ExoPlayer) : DisposableEffectResult {
    override fun dispose() = player.release()
}
