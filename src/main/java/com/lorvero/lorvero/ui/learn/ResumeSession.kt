package com.lorvero.lorvero.ui.learn

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// Resumes the session whose id is held in resumableSessionId.
internal suspend fun CoroutineScope.resumeSession(
    resumableSessionId: MutableIntState,
    phase: MutableState<String>,
    courseId: Int,
    groupKey: String,
    lockMessage: MutableState<String?>,
    itemsDone: MutableIntState,
    itemsTotal: MutableIntState,
    sessionId: MutableIntState,
    errorText: MutableState<String?>,
    client: LearnRealtimeClient,
) {
    // The current value of resumableSessionId is read once here and passed as the id to resume,
    // alongside the state itself. The last flag stays false.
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
        resumableSessionId.intValue,
        false,
    )
}
