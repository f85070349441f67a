/*
 * Handles double-tap zoom on an image by writing to the same scale and offset states that
 * ImageGestureHandler uses.
 */
package com.lorvero.lorvero.ui.detail

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

// 双击在 1x 与 2x 缩放之间切换，恢复 1x 时重置偏移。
internal class ImageTapToggle(
    private val scale: MutableState<Float>,
    private val offsetX: MutableState<Float>,
    private val offsetY: MutableState<Float>,
) : PointerInputEventHandler {

    /**
     * Only onDoubleTap is supplied, so single taps and long presses do nothing here.
     */
    override suspend fun PointerInputScope.invoke(): Unit = detectTapGestures(
        onDoubleTap = {
            if (scale.value > 1f) {
                scale.value = 1f
                offsetX.value = 0f
                offsetY.value = 0f
            } else {
                // Zooming in leaves the offsets unchanged. They are only zeroed when returning to
                // 1x.
                scale.value = 2f
            }
        },
    )
}
