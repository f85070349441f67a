package com.lorvero.lorvero.ui.learn

import android.content.Context

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

import kotlinx.coroutines.CoroutineScope

/** Mic hold gesture:
 *  - Permission is checked before recording starts.
 *  - If no recording starts (scoring, permission missing or recorder failed), waits until the finger lifts.
 *  - Detects slide-up-to-cancel; on cancel, recorder is cancelled without scoring. */
internal class SpeakActionAreaPointerHandler(
    private val answer: AnswerState,
    private val recorder: LearnRecorder,
    private val context: Context,
    private val recordPermission: androidx.activity.compose.ManagedActivityResultLauncher<String, Boolean>,
    private val scope: CoroutineScope,
    private val item: LearnItem,
    private val threshold: Int,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture {
            val down = awaitPointerEvent()
            // An event with no changes ends this gesture. pd is the pointer tracked from here on.
            val pd = down.changes.firstOrNull() ?: return@awaitEachGesture
            // Start recording only when not scoring and permission is granted.
            val recorded = if (
                !answer.scoring &&
                ensureSpeakPermission(context, recordPermission) &&
                recorder.start()
            ) {
                true
            } else {
                false
            }
            // Wait for this pointer to lift, so recording never starts partway through a hold.
            if (!recorded) {
                while (true) {
                    val e = awaitPointerEvent()
                    if (e.changes.none { it.id == pd.id && it.pressed }) break
                }
                return@awaitEachGesture
            }
            // Cleared first so a stale flag cannot cancel this recording.
            answer.cancelZone = false
            val startY = pd.position.y
            while (true) {
                val event = awaitPointerEvent()
                val change = event.changes.firstOrNull { it.id == pd.id }
                if (change == null || !change.pressed) break
                // An upward drag is negative: start 800, now 620 gives -180, which is inside the
                // cancel zone.
                val dy = change.position.y - startY
                // Recomputed on every move, so sliding back down restores scoring.
                answer.cancelZone = dy < -150f
                change.consume()
            }
            // Read, then cleared, so the flag is false before cancel or scoring runs.
            val shouldCancel = answer.cancelZone
            answer.cancelZone = false
            if (shouldCancel) {
                recorder.cancel()
            } else {
                doSpeakScore(recorder, answer, scope, item, threshold)
            }
        }
    }
}
