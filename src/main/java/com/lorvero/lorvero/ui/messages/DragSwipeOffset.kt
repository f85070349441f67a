/*
 * Moves a swipe offset by a drag delta at once, without animation, keeping it inside the swipe
 * range.
 */
package com.lorvero.lorvero.ui.messages

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

/**
 * Clamps to [-maxPx, 0]. For example, with maxPx 200, value -150 and drag -80, the sum is -230, so
 * the result is -200.
 */
internal suspend fun dragSwipeOffset(
    offset: Animatable<Float, AnimationVector1D>,
    dragAmount: Float,
    maxPx: Float,
) { offset.snapTo((offset.value + dragAmount).coerceIn(-maxPx, 0f)) }
