package com.lorvero.lorvero.ui.learn

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.ui.geometry.Offset

// Calls onStart on press and onEnd once the press is released or cancelled.
internal suspend fun PressGestureScope.holdPress(
    onStart: () -> Unit,
    onEnd: () -> Unit,
    offset: Offset,
) {
    onStart()
    // The Boolean result is ignored, so onEnd runs after both a release and a cancelled press.
    tryAwaitRelease()
    onEnd()
}
