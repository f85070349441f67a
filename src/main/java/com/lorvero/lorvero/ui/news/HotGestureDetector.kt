package com.lorvero.lorvero.ui.news

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import kotlin.math.abs

/**
 * Detector de gesto vertical dos "Em alta".
 *
 *   • arrastar para CIMA  → recolhe.
 *   • arrastar para BAIXO → reabre, mas só na primeira notícia com o pager parado.
 *
 * Com os "Em alta" abertos, um arrasto que passa do limiar fica travado e é consumido.
 */
internal suspend fun AwaitPointerEventScope.detectHotGesture(
    pagerState: PagerState,
    hotCollapsed: MutableState<Boolean>,
) {
    // Starts even if the pager already consumed the down event.
    awaitFirstDown(requireUnconsumed = false)
    var locked = false
    var accY = 0f
    // Pixel thresholds: lock after 10, collapse 48 up, expand 72 down.
    val lockTouchSlop = 10f
    val collapseTrigger = -48f
    val expandTrigger = 72f
    while (true) {
        val event = awaitPointerEvent()
        val change = event.changes.firstOrNull() ?: break
        // Total drag since the down; negative means upward.
        accY += change.position.y - change.previousPosition.y
        // Locking happens only while open, so a drag that collapses cannot reopen in the same
        // gesture.
        if (!hotCollapsed.value && !locked && abs(accY) > lockTouchSlop) {
            locked = true
        }
        if (locked) change.consume()

        // Em alta aberto → arrastar para cima recolhe.
        if (!hotCollapsed.value && accY < collapseTrigger) {
            hotCollapsed.value = true
        }
        // Em alta recolhido → arrastar para baixo reabre SÓ na primeira notícia (pager parado).
        if (
            hotCollapsed.value &&
            !locked &&
            accY > expandTrigger &&
            pagerState.currentPage == 0 &&
            pagerState.currentPageOffsetFraction <= 0.001f
        ) {
            hotCollapsed.value = false
        }
        // Lifting the finger ends this gesture.
        if (!change.pressed) break
    }
}
