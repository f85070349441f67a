package com.lorvero.lorvero.ui.learn

import androidx.compose.runtime.DisposableEffectResult

/**
 * Compose calls dispose when the effect leaves composition or its keys change.
 */
class ClientDisposer(private val client: LearnRealtimeClient) : DisposableEffectResult {
    override fun dispose() {
        client.disconnect()
    }
}
