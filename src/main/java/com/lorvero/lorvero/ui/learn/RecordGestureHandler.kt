/*
 * Pointer-input handler that restarts the voice-recording gesture for each new gesture, using
 * awaitEachGesture. It keeps the dependencies the gesture needs and passes them on each time.
 */
package com.lorvero.lorvero.ui.learn

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope

class RecordGestureHandler(
    private val context: Context,
    private val recordPermission: ManagedActivityResultLauncher<String, Boolean>,
    private val recorder: LearnCommentRecorder,
    private val sending: State<Boolean>,
    private val cancelZone: MutableState<Boolean>,
    private val scope: CoroutineScope,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture {
            // Passes the handler's own CoroutineScope, so sends that are launched here are not
            // tied to the gesture block.
            recordGesture(context, recordPermission, recorder, sending, cancelZone, this@RecordGestureHandler.scope)
        }
    }
}
