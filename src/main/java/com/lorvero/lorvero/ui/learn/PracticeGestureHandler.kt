/*
 * Drives press-and-hold recording inside Compose pointer input, one gesture per loop. A press is
 * refused while scoring is true, without permission, or if the recorder won't start. Otherwise
 * vertical drag updates the shared cancelZone state until release, which either cancels the
 * recording or hands it to doScore.
 */
package com.lorvero.lorvero.ui.learn

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope

/**
 * 按住录音手势：若已在评分中或无录音权限则直接吞掉本次手势；否则开始录音，
 * 上滑超过阈值进入"取消区"，抬起时取消或评分。
 */
internal class PracticeGestureHandler(
    private val recorder: LearnRecorder,
    private val scoring: MutableState<Boolean>,
    private val context: Context,
    private val recordPermission: ManagedActivityResultLauncher<String, Boolean>,
    private val cancelZone: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val errorTip: MutableState<String?>,
    private val item: LearnItem,
    private val result: MutableState<LearnScoreResp?>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        val cancelPx = 60f // 上滑超过此距离进入"取消区"
        awaitEachGesture {
            val down = awaitPointerEvent().changes.firstOrNull() ?: return@awaitEachGesture
            if (scoring.value || !ensurePermission(context, recordPermission)) {
                // 已在评分中 或 无录音权限：吞掉本次按住，直到抬起
                var e = awaitPointerEvent()
                // Keeps waiting until an event no longer shows this pointer pressed, including
                // when it is absent.
                while (e.changes.any { it.id == down.id && it.pressed }) {
                    e = awaitPointerEvent()
                }
                return@awaitEachGesture
            }
            if (!recorder.start()) {
                // 录制启动失败：吞掉本次按住，直到抬起
                var e = awaitPointerEvent()
                while (e.changes.any { it.id == down.id && it.pressed }) {
                    e = awaitPointerEvent()
                }
                return@awaitEachGesture
            }
            // Reset so a value left from an earlier gesture doesn't carry over.
            cancelZone.value = false
            while (true) {
                val ev = awaitPointerEvent()
                // If the tracked pointer is missing from an event, tracking ends as on release.
                val ch = ev.changes.firstOrNull { it.id == down.id } ?: break
                if (!ch.pressed) break
                val dy = ch.position.y - down.position.y
                // Upward drag gives negative dy; a 70px rise gives -70 < -60 and enters the zone,
                // while a 50px rise stays out.
                cancelZone.value = dy < -cancelPx
                ch.consume()
            }
            // Read before the reset so the decision uses the final position.
            val cancelled = cancelZone.value
            cancelZone.value = false
            if (cancelled) recorder.cancel() else {
                // 抬起：评分
                doScore(recorder, scope, errorTip, scoring, item, result)
            }
        }
    }
}
