package com.lorvero.lorvero.ui.learn

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// Starts a session without a session id to resume and without forcing a fresh one.
internal suspend fun CoroutineScope.startSession(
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
    // Passes a null id, unlike resumeSession, and false as the last argument, unlike
    // restartSession. The other arguments match both.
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
        false,
    )
}
