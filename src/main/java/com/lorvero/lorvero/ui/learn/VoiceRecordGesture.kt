/*
 * Pointer handler for push-to-talk voice comments: for each gesture it checks the microphone
 * permission, starts the recorder, follows the pressed pointer, and on release either discards or
 * sends the audio. It shares sending, cancelZone and the reply, error and comment states with the
 * screen that installs it.
 */
package com.lorvero.lorvero.ui.learn

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope

/**
 * Удержание кнопки = запись голосового. Отпустить = отправить. Если увести
 * палец вверх больше чем на 100 px — запись выбросится.
 * Классический push-to-talk.
 */
internal class VoiceRecordGesture(
    val context: Context,
    val recordPermission: ManagedActivityResultLauncher<String, Boolean>,
    val recorder: LearnCommentRecorder,
    val sending: MutableState<Boolean>,
    val cancelZone: MutableState<Boolean>,
    val scope: CoroutineScope,
    val itemId: Int,
    val replyTo: MutableState<LearnComment?>,
    val errorText: MutableState<String?>,
    val comments: MutableState<List<LearnComment>?>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture {
        // Ждём первое событие указателя; его consume() не трогает.
        val down = awaitPointerEvent().changes.firstOrNull() ?: return@awaitEachGesture
        // Permission is checked fresh on every press, so a grant from the dialog helps only the
        // next press, because this press falls into the wait loop.
        val hasPermission = ContextCompat.checkSelfPermission(
            context, Manifest.permission.RECORD_AUDIO
        ) == PackageManager.PERMISSION_GRANTED
        // Диалог разрешения дёргаем только если разрешения нет.
        if (!hasPermission) recordPermission.launch(Manifest.permission.RECORD_AUDIO)
        // Пока отправляется прошлый голосовой — нажатие не стартует новую запись.
        if (sending.value || !hasPermission || !recorder.start()) {
            // Не захватываем жест, просто ждём отпускания пальца.
            do {
                val next = awaitPointerEvent()
                // A pointer that is missing from the event also counts as released.
                val released = next.changes.none { it.id == down.id && it.pressed }
            } while (!released)
            return@awaitEachGesture
        }
        // Clears any cancel flag left over from an earlier gesture.
        cancelZone.value = false
        while (true) {
            val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id }
            // A pointer that vanishes ends the recording the same way a lift does.
            if (change == null || !change.pressed) {
                val cancelled = cancelZone.value
                cancelZone.value = false
                if (cancelled) {
                    recorder.cancel()
                } else {
                    // A null result from stop() sends nothing; otherwise the bytes and duration go
                    // to sendAudio.
                    recorder.stop()?.let { (bytes, duration) ->
                        sendAudio(
                            scope,
                            sending,
                            itemId,
                            replyTo,
                            errorText,
                            comments,
                            bytes,
                            duration,
                        )
                    }
                }
                return@awaitEachGesture
            }
            // Палец ушёл вверх больше чем на 100 px — зона отмены.
            cancelZone.value = change.position.y - down.position.y < -100f
            // Consuming the change keeps other handlers from treating the drag as their own while
            // recording.
            change.consume()
        }
        }
    }
}
