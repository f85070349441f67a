/*
 * Runs one press-and-hold voice gesture. It checks the microphone permission, starts the recorder,
 * follows the held pointer until it lifts, and then either cancels or encodes and sends the audio.
 * cancelZone is shared with the caller and reflects whether the finger is in the cancel area.
 */
package com.lorvero.lorvero.ui.learn

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.util.Base64
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

suspend fun AwaitPointerEventScope.recordGesture(
    context: Context,
    recordPermission: ManagedActivityResultLauncher<String, Boolean>,
    recorder: LearnCommentRecorder,
    sending: State<Boolean>,
    cancelZone: MutableState<Boolean>,
    scope: CoroutineScope,
) {
    val first = awaitPointerEvent().changes.firstOrNull() ?: return
    val permGranted = ContextCompat.checkSelfPermission(
        context, Manifest.permission.RECORD_AUDIO,
    ) == PackageManager.PERMISSION_GRANTED
    if (!permGranted) {
        recordPermission.launch(Manifest.permission.RECORD_AUDIO)
    }
    // When a send is under way or permission is missing, the code waits for release so that this
    // press starts no recording.
    if (sending.value || !permGranted) {
        var ev = awaitPointerEvent()
        while (ev.changes.any { it.id == first.id && it.pressed }) ev = awaitPointerEvent()
        return
    }
    // If the recorder fails to start, the press is swallowed the same way.
    if (!recorder.start()) {
        var ev = awaitPointerEvent()
        while (ev.changes.any { it.id == first.id && it.pressed }) ev = awaitPointerEvent()
        return
    }
    cancelZone.value = false
    var ev = awaitPointerEvent()
    while (true) {
        val ch = ev.changes.firstOrNull { it.id == first.id } ?: break
        if (!ch.pressed) break
        // Sliding more than 100px upward arms cancellation of the recording.
        cancelZone.value = ch.position.y - first.position.y < -100f
        ch.consume()
        ev = awaitPointerEvent()
    }
    // The last position decides the outcome: pressed at y=500 and lifted at y=380 gives -120, so
    // the recording is cancelled.
    val cancelled = cancelZone.value
    cancelZone.value = false
    if (cancelled) {
        recorder.cancel()
    } else {
        // A null stop result sends nothing, and the send is launched in scope so this gesture does
        // not wait for it.
        recorder.stop()?.let { (bytes, _) ->
            val b64 = Base64.encodeToString(bytes, Base64.NO_WRAP)
            scope.launch { sendAudio(b64) }
        }
    }
}
