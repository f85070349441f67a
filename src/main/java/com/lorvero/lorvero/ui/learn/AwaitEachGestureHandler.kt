package com.lorvero.lorvero.ui.learn

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import com.lorvero.lorvero.Graph
import kotlinx.coroutines.CoroutineScope

/** 按住录音；抬手评分；上滑取消。未登录时松手后提示登录。 */
class AwaitEachGestureHandler(
    private val onNeedLogin: () -> Unit,
    private val player: LearnPlayer,
    private val recorder: LearnRecorder,
    private val scoring: MutableState<Boolean>,
    private val context: Context,
    private val recordPermission: ManagedActivityResultLauncher<String, Boolean>,
    private val cancelZone: MutableState<Boolean>,
    private val coroutineScope: CoroutineScope,
    private val errorTip: MutableState<String>,
    private val item: LearnItem,
    private val scoreResult: MutableState<LearnScoreResp?>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture {
            val down = awaitPointerEvent()
            val pointer = down.changes.firstOrNull() ?: return@awaitEachGesture
            if (Graph.auth.user.value == null) {
                // Drains events until this pointer lifts, so the login prompt appears only after
                // release.
                while (awaitPointerEvent().changes.any { it.id == pointer.id && it.pressed }) {}
                onNeedLogin()
                return@awaitEachGesture
            }
            // A press during an ongoing score is swallowed without recording.
            if (scoring.value) {
                while (awaitPointerEvent().changes.any { it.id == pointer.id && it.pressed }) {}
                return@awaitEachGesture
            }
            if (!context.ensurePermission(recordPermission)) {
                while (awaitPointerEvent().changes.any { it.id == pointer.id && it.pressed }) {}
                return@awaitEachGesture
            }
            // Playback is stopped before recording starts.
            player.stop()
            if (!recorder.start()) {
                while (awaitPointerEvent().changes.any { it.id == pointer.id && it.pressed }) {}
                return@awaitEachGesture
            }
            cancelZone.value = false
            val startY = pointer.position.y
            while (true) {
                val ev = awaitPointerEvent()
                // A missing pointer counts as a release.
                val c = ev.changes.firstOrNull { it.id == pointer.id } ?: break
                if (!c.pressed) break
                val dy = c.position.y - startY
                // Negative dy is upward; beyond 150 px above the start enters the cancel zone, and
                // sliding back leaves it.
                cancelZone.value = dy < -150f
                c.consume()
            }
            // Read before resetting so the indicator clears on both cancel and score.
            val shouldCancel = cancelZone.value
            cancelZone.value = false
            if (shouldCancel) {
                recorder.cancel()
                return@awaitEachGesture
            }
            doScore(
                recorder,
                coroutineScope,
                errorTip,
                scoring,
                item,
                scoreResult,
                onNeedLogin,
            )
        }
    }
}
