package com.lorvero.lorvero.ui.learn

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.hangUpFinal(
    client: LearnRealtimeClient,
    scope: CoroutineScope,
    onClose: () -> Unit,
    sessionId: MutableIntState,
) {
    // Differs from hangUpNotFinal only in passing true as hangUp's last argument.
    hangUp(client, scope, onClose, sessionId, true)
}
