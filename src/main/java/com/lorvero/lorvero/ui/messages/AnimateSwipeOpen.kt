/*
 * Moves a swipe offset to its open or closed position with animation.
 */
package com.lorvero.lorvero.ui.messages

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

/**
 * Open targets -maxPx, so the content slides left by maxPx; closed returns to 0f.
 */
internal suspend fun animateSwipeOpen(offset: Animatable<Float, AnimationVector1D>, open: Boolean, maxPx: Float) { offset.animateTo(if (open) -maxPx else 0f) }
