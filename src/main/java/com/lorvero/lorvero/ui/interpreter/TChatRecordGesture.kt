/*
 * Builds the pointer handler for hold-to-talk. Each press first checks microphone permission, then
 * stops playback and starts recording. While the finger moves, an upward drag arms cancellation,
 * and on release the recorder is stopped and any returned audio goes to sendRecordedVoice. The
 * recCancelArmed state carries the cancel decision from the drag loop to the release step.
 */
package com.lorvero.lorvero.ui.interpreter

import android.Manifest
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope

/** 按住说话手势。 */
internal fun recordGestureHandler(
    context: Context,
    micPermission: ManagedActivityResultLauncher<String, Boolean>,
    replayer: InterpReplayer,
    recorder: TChatRecorder,
    recCancelArmed: MutableState<Boolean>,
    scope: CoroutineScope,
    localIdSeed: MutableState<Int>,
    conversationId: MutableState<Int>,
    forceNewConversation: MutableState<Boolean>,
    messages: SnapshotStateList<TChatService.Message>,
    prefs: SharedPreferences,
    sending: MutableState<Boolean>,
    errorText: MutableState<String>,
    usage: MutableState<TChatService.Usage?>,
): PointerInputEventHandler = PointerInputEventHandler {
    awaitEachGesture {
        val down = awaitFirstDown()
        val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED
        if (!granted) {
            // The permission request ends this gesture, so the user must press again after
            // granting access.
            micPermission.launch(Manifest.permission.RECORD_AUDIO)
            return@awaitEachGesture
        }
        replayer.stop()
        // Cleared so that no cancel state left over from a previous gesture applies to this one.
        recCancelArmed.value = false
        // If recording fails to start, the gesture ends without tracking drags.
        if (!recorder.start(context)) return@awaitEachGesture

        drag(down.id) { change ->
            recCancelArmed.value = (change.position.y - down.position.y) < -70.dp.toPx()
            // Consuming each move keeps other pointer handlers from also acting on it.
            change.consume()
        }

        // 抬手：松开即关停，上滑松手=取消录音（不发送）。
        val cancelled = recCancelArmed.value
        // Reset so the next gesture starts disarmed, after the decision has been saved in
        // cancelled.
        recCancelArmed.value = false
        val pcm = recorder.stop(cancelled)
        // A null result from the recorder sends nothing.
        if (pcm != null) {
            sendRecordedVoice(
                scope, localIdSeed, conversationId, forceNewConversation,
                messages, prefs, sending, errorText, context, usage, pcm,
            )
        }
    }
}
