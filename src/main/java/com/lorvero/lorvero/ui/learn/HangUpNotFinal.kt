package com.lorvero.lorvero.ui.learn

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.hangUpNotFinal(
    client: LearnRealtimeClient,
    scope: CoroutineScope,
    onClose: () -> Unit,
    sessionId: MutableIntState,
) {
    // Differs from hangUpFinal only in passing false as hangUp's last argument.
    hangUp(client, scope, onClose, sessionId, false)
}
