package com.lorvero.lorvero.ui.interpreter

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

// Arrastre horizontal sobre la barra: actualiza la fracción mientras se arrastra y busca al soltar.
private class VoiceBarGestureHandler(
    private val isCurrent: Boolean,
    private val widthPx: Float,
    private val onSeek: (Float) -> Unit,
    private val dragging: MutableState<Boolean>,
    private val dragFraction: MutableState<Float>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Only the current bar reacts; other bars ignore all gestures.
        if (!isCurrent) return
        awaitEachGesture {
            val down = awaitFirstDown()
            dragging.value = true
            // Clamped so dragging past either edge stays in 0..1; widthPx 200, x 250 gives 1.
            dragFraction.value = (down.position.x / widthPx).coerceIn(0f, 1f)
            // A tap with no drag seeks to the down position.
            var last = dragFraction.value
            drag(down.id) { change ->
                last = (change.position.x / widthPx).coerceIn(0f, 1f)
                dragFraction.value = last
                // Consumed so parent handlers don't also act on this drag.
                change.consume()
            }
            dragging.value = false
            onSeek(last)
        }
    }
}
