package com.lorvero.lorvero.ui.interpreter

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import kotlin.math.hypot

/**
 * Press-hold cancel tracker. Once pressed, measures finger drift
 * from the down position; sets [onCancelArmed] dragging past
 * [cancelPx] and clears it when the finger returns, firing a
 * haptic tick on each arm/disarm transition. On release: cancel the
 * turn if armed, else endSpeaking. To abandon a hold, slide it off
 * the button and lift.
 */
internal suspend fun AwaitPointerEventScope.awaitHoldGesture(
    client: InterpreterClient,
    haptic: HapticFeedback,
    onCancelArmed: (Boolean) -> Unit,
    cancelPx: Float,
    direction: InterpreterClient.Direction,
) {
    val down = awaitFirstDown()
    // A press while the client is not LIVE, or while a turn is already being spoken, returns
    // before any turn starts. This keeps a second press from starting another turn.
    if (client.phase != InterpreterClient.Phase.LIVE || client.userSpeaking) return
    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
    onCancelArmed(false)
    client.beginSpeaking(direction)

    val startX = down.position.x
    val startY = down.position.y
    var armed = false
    while (true) {
        val event = awaitPointerEvent()
        // If the original pointer id is missing from this event, the first change stands in for
        // it.
        val change = event.changes.firstOrNull { it.id == down.id }
            ?: event.changes.firstOrNull()
        // Lifting the finger, or an event with no changes, ends tracking. The release is then
        // resolved below.
        if (change == null || !change.pressed) break
        val dx = change.position.x - startX
        val dy = change.position.y - startY
        val dist = hypot(dx.toDouble(), dy.toDouble()).toFloat()
        val nowArmed = dist > cancelPx
        if (nowArmed != armed) {
            armed = nowArmed
            onCancelArmed(armed)
            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        }
    }
    // The turn is closed only if it still belongs to this direction. A turn that was taken over
    // elsewhere is left alone.
    if (client.speakingDirection == direction) {
        if (armed) client.cancelSpeaking() else client.endSpeaking()
    }
    // The armed indicator is reset on every exit after a turn has begun.
    onCancelArmed(false)
}
