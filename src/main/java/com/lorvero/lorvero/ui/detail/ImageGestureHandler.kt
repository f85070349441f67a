/*
 * Turns raw pointer input on an image into pinch zoom, panning that stays within bounds while
 * zoomed, and a vertical drag-to-dismiss at 1x. Zoom and pan write straight into the shared scale
 * and offset states, which ImageTapToggle also changes. A dismiss drag moves dragY through
 * coroutineScope launches. On release it either calls onDismiss or springs back. Drags this
 * handler does not claim are left unconsumed so an enclosing handler can still react to them.
 */
package com.lorvero.lorvero.ui.detail

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.abs

internal class ImageGestureHandler(
    private val coroutineScope: CoroutineScope,
    private val dragY: Animatable<Float, AnimationVector1D>,
    private val dismissPx: Float,
    private val onDismiss: () -> Unit,
    private val scale: MutableState<Float>,
    private val offsetX: MutableState<Float>,
    private val offsetY: MutableState<Float>,
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        val touchSlop = viewConfiguration.touchSlop
        awaitEachGesture {
            // requireUnconsumed = false lets tracking start even when a child has already consumed
            // the down event.
            awaitFirstDown(requireUnconsumed = false)
            var totalDrag = Offset.Zero
            var isDismissDrag = false
            var isConsumedDrag = false

            var event = awaitPointerEvent()
            // The loop runs until every pointer has lifted, so one gesture can switch between one
            // and two fingers.
            while (event.changes.any { it.pressed }) {
                val pan = event.calculatePan()
                val zoom = event.calculateZoom()
                val pointersDown = event.changes.count { it.pressed }

                if (pointersDown >= 2) {
                    // Zoom is multiplicative and clamped to 1x–4x, e.g. 3.5 × 1.5 = 5.25 becomes
                    // 4.
                    scale.value = (scale.value * zoom).coerceIn(1f, 4f)
                    if (scale.value > 1f) {
                        offsetX.value = offsetX.value + pan.x
                        offsetY.value = offsetY.value + pan.y
                    } else {
                        // Back at 1x the offsets are zeroed so the image re-centres.
                        offsetX.value = 0f
                        offsetY.value = 0f
                    }
                    event.changes.forEach { it.consume() }
                } else {
                    if (scale.value > 1f) {
                        // The allowed offset is half the extra size, e.g. scale 2 and width 1000
                        // gives ±500.
                        val maxX = (scale.value - 1f) * size.width / 2f
                        val maxY = (scale.value - 1f) * size.height / 2f
                        val newX = (offsetX.value + pan.x).coerceIn(-maxX, maxX)
                        val newY = (offsetY.value + pan.y).coerceIn(-maxY, maxY)
                        // Unchanged offsets after clamping mean the pan pushed past the bounds, or
                        // there was no movement.
                        val atEdge = newX == offsetX.value && newY == offsetY.value
                        offsetX.value = newX
                        offsetY.value = newY
                        // At an edge the events stay unconsumed. A mostly horizontal pan then sets
                        // isConsumedDrag, and for the rest of the gesture no event is consumed,
                        // although offsets keep updating.
                        if (atEdge || isConsumedDrag) {
                            if (abs(pan.x) > abs(pan.y) && pan.x != 0f) isConsumedDrag = true
                        } else {
                            event.changes.forEach { it.consume() }
                        }
                    } else {
                        totalDrag += pan
                        if (!isDismissDrag && !isConsumedDrag) {
                            // The mode is chosen once per gesture, e.g. slop 8 and totalDrag (3,
                            // 10) starts a dismiss drag.
                            if (abs(totalDrag.y) > touchSlop && abs(totalDrag.y) > abs(totalDrag.x)) {
                                isDismissDrag = true
                            } else if (abs(totalDrag.x) > touchSlop) {
                                isConsumedDrag = true
                            }
                        }
                        if (isDismissDrag) {
                            coroutineScope.launch {
                                // snapTo suspends, so it is launched. Clamping at 0 stops an
                                // upward drag from moving the image above its rest position.
                                dragY.snapTo((dragY.value + pan.y).coerceAtLeast(0f))
                            }
                            event.changes.forEach { it.consume() }
                        }
                    }
                }

                event = awaitPointerEvent()
            }

            if (isDismissDrag) {
                // The decision is made only on release, by comparing the accumulated dragY with
                // dismissPx.
                if (dragY.value > dismissPx) {
                    onDismiss()
                } else {
                    coroutineScope.launch { dragY.animateTo(0f) }
                }
            }
        }
    }
}
