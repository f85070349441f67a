package com.lorvero.lorvero.ui.learn

import androidx.compose.runtime.DisposableEffectResult

/**
 * Returned from a DisposableEffect, so leaving composition stops this player.
 */
class SpeakPlayerDisposable(private val player: LearnPlayer) : DisposableEffectResult {
    override fun dispose() = player.stop()
}
