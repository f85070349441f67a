/*
 * Animates a swipe offset to match a given open or closed state.
 */
package com.lorvero.lorvero.ui.messages

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

/**
 * An open state targets -maxPx and a closed state targets 0f, the same ends the drag clamps to.
 */
internal suspend fun animateSwipeState(
    offset: Animatable<Float, AnimationVector1D>,
    isOpen: Boolean,
    maxPx: Float,
) { offset.animateTo(if (isOpen) -maxPx else 0f) }
