package com.lorvero.lorvero.ui.interpreter

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

/**
 * Clear focus (and with it the keyboard) on the next press that a child
 * has not already consumed.
 */
internal suspend fun AwaitPointerEventScope.clearFocusOnTap(focusManager: FocusManager) {
    // Presses already consumed by a child are skipped, so tapping a field or button does not clear
    // focus.
    awaitFirstDown(requireUnconsumed = true)
    focusManager.clearFocus()
}
