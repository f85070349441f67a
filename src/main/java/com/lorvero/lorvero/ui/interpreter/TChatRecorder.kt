package com.lorvero.lorvero.ui.interpreter

import android.content.Context
import android.media.MediaRecorder
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.io.File
import kotlin.math.sqrt

/**
 * Диктофон голосовых для чата: m4a/AAC 64k в cacheDir, метер уровня
 * (опрос maxAmplitude каждые ~100 мс), авто-стоп на 2 мин → onAutoStop.
 */
class TChatRecorder(private val scope: CoroutineScope) {
    var recording by mutableStateOf(false)
        private set
    var level by mutableStateOf(0f)   // 0..1, пик с последнего тика
        private set
    var seconds by mutableStateOf(0)
        private set

    /** Вызывается при авто-остановке на лимите длительности (байты готовы). */
    var onAutoStop: ((ByteArray) -> Unit)? = null

    private var recorder: MediaRecorder? = null
    private var file: File? = null
    private var startedAt = 0L
    private var meterJob: Job? = null

    /** false, если запись уже идёт или её не удалось начать. */
    fun start(context: Context): Boolean {
        if (recording) return false
        return try {
            // One fixed cache file is used, and each start deletes it, so the previous take is
            // overwritten.
            val f = File(context.cacheDir, "tchat-rec.m4a")
            f.delete()
            val mr = MediaRecorder().also { recorder = it }.apply {
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                setAudioEncodingBitRate(64000)
                setAudioSamplingRate(44100)
                setAudioChannels(1)
                setOutputFile(f.absolutePath)
                prepare()
                start()
            }
            recorder = mr
            file = f
            recording = true
            startedAt = System.currentTimeMillis()
            seconds = 0
            meterJob = scope.launch {
                while (recording) {
                    runCatching {
                        // Amplitude 32767 maps to 1, and 8192 maps to sqrt(0.25) = 0.5. Recorder
                        // exceptions are swallowed so the loop keeps ticking.
                        val amp = recorder?.maxAmplitude ?: 0
                        level = (sqrt(amp / 32767f)).coerceIn(0f, 1f)   // sqrt — мягкая кривая
                    }
                    seconds = ((System.currentTimeMillis() - startedAt) / 1000).toInt()
                    if (seconds >= 120) {   // лимит длительности — авто-стоп + байты наверх
                        // stop cancels this very job, but no suspension point comes before break,
                        // so onAutoStop still runs.
                        val bytes = stop(cancel = false)
                        bytes?.let { onAutoStop?.invoke(it) }
                        break
                    }
                    delay(100)
                }
            }
            true
        } catch (_: Throwable) {
            runCatching { recorder?.release() }
            recorder = null
            false
        }
    }

    /** Возвращает байты записи или null (отмена, слишком короткая запись или ошибка чтения). */
    fun stop(cancel: Boolean): ByteArray? {
        // This returns null on repeated calls, such as after the 2-minute auto-stop.
        if (!recording) return null
        meterJob?.cancel()
        val elapsed = System.currentTimeMillis() - startedAt
        // stop can throw when nothing usable was recorded, and release must run regardless.
        runCatching { recorder?.stop() }
        runCatching { recorder?.release() }
        recorder = null
        recording = false
        level = 0f
        val f = file
        // elapsed is taken before stopping. A take under 600 ms is discarded, and its file stays
        // in cacheDir.
        if (cancel || elapsed < 600 || f == null || !f.exists()) return null   // отмена / запись < 600 мс
        return runCatching { f.readBytes() }.getOrNull()
    }
}
