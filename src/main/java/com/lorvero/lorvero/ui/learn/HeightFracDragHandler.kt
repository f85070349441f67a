package com.lorvero.lorvero.ui.learn

import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/** 上滑将面板展开到 0.95；已展开时下滑收回到 0.82。 */
class HeightFracDragHandler(
    private val heightFrac: MutableFloatState,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // dragAmount is the per-event delta; moves of 8 or less either way are ignored as jitter.
        detectVerticalDragGestures { change, dragAmount ->
            if (dragAmount < -8) {
                heightFrac.floatValue = 0.95f
            } else if (dragAmount > 8 && heightFrac.floatValue > 0.9f) {
                heightFrac.floatValue = 0.82f
            }
            // Consumed so parents do not also handle the drag.
            change.consume()
        }
    }
}
