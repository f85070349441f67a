package com.lorvero.lorvero.ui.learn

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// Starts a fresh session instead of resuming one.
internal suspend fun CoroutineScope.restartSession(
    phase: MutableState<String>,
    courseId: Int,
    groupKey: String,
    lockMessage: MutableState<String?>,
    itemsDone: MutableIntState,
    itemsTotal: MutableIntState,
    resumableSessionId: MutableIntState,
    sessionId: MutableIntState,
    errorText: MutableState<String?>,
    client: LearnRealtimeClient,
) {
    // Passes a null id and true as the last argument. startSession and resumeSession both pass
    // false there, so only this path sets it.
    startWith(
        phase,
        courseId,
        groupKey,
        lockMessage,
        itemsDone,
        itemsTotal,
        resumableSessionId,
        sessionId,
        errorText,
        client,
        null,
        true,
    )
}
