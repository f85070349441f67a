/*
 * Records microphone audio as 16 kHz mono 16-bit PCM on a background thread and exposes the
 * recording flag, loudness and elapsed time as Compose state. start opens the AudioRecord and
 * launches a loop. The loop appends each chunk to a shared buffer under a lock, then updates level
 * and elapsedSec. stop and cancel both go through finish, which clears the running flag, waits for
 * the thread, releases the recorder and copies the buffer. stop also drops clips that are too
 * short and returns a Base64 WAV made of a 44-byte header followed by the PCM.
 */
package com.lorvero.lorvero.ui.learn

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.util.Base64
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.ByteArrayOutputStream
import kotlin.math.sqrt

/**
 * Запись для экрана обучения: пишет PCM 16 кГц mono в [AudioRecord] на фоновом потоке,
 * считает RMS-уровень ([level], 0..1) и на остановке упаковывает сырой поток в WAV.
 *
 * Буфер пишется с фонового потока — отсюда `synchronized`. Авто-стоп по [MAX_DURATION_MS]:
 * фоновый поток перестаёт читать, [isRecording] остаётся true до [stop]/[cancel].
 */
class LearnRecorder {
    var isRecording by mutableStateOf(false)
        private set

    /** Последний RMS, нормализованный в 0..1. */
    var level by mutableFloatStateOf(0f)
        private set

    /** Секунды с начала записи. */
    var elapsedSec by mutableFloatStateOf(0f)
        private set

    private var audioRecord: AudioRecord? = null
    private var recordingThread: Thread? = null
    private val buffer = ByteArrayOutputStream()

    /**
     * Volatile because the loop thread reads it while other threads write it; clearing it is the
     * only way the loop ends.
     */
    @Volatile private var running = false
    private var startTime = 0L

    /** Возвращает false, если запись уже идёт или [AudioRecord] не удалось инициализировать. */
    @SuppressLint("MissingPermission")
    fun start(): Boolean {
        // Both fields are checked because after an auto-stop running is false but audioRecord is
        // still set, so a new start is refused until stop or cancel.
        if (running || audioRecord != null) return false
        val minBuffer = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        if (minBuffer <= 0) return false
        val ar = AudioRecord(
            MediaRecorder.AudioSource.MIC,
            SAMPLE_RATE,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
            minBuffer * 2,
        )
        if (ar.state != AudioRecord.STATE_INITIALIZED) {
            ar.release()
            return false
        }
        audioRecord = ar
        // Clears the bytes of the previous session before the thread exists, so no lock is needed
        // here.
        buffer.reset()
        level = 0f
        elapsedSec = 0f
        startTime = System.currentTimeMillis()
        running = true
        isRecording = true

        ar.startRecording()
        val thread = Thread {
            val chunk = ByteArray(minBuffer)
            while (running) {
                val read = ar.read(chunk, 0, chunk.size)
                // Zero or negative results, including error codes, are skipped, and the loop keeps
                // reading while running is set.
                if (read <= 0) continue
                synchronized(buffer) { buffer.write(chunk, 0, read) }
                level = rms(chunk, read)
                elapsedSec = (System.currentTimeMillis() - startTime) / 1000f
                // For example, at 30.0 s elapsed, 30000 is at least 30000, so the loop exits while
                // isRecording stays true.
                if (elapsedSec * 1000f >= MAX_DURATION_MS) {
                    running = false
                }
            }
        }
        thread.start()
        recordingThread = thread
        return true
    }

    /** Останавливает запись и возвращает WAV (base64) или null, если записи нет или она короче [MIN_DURATION_SEC]. */
    fun stop(): String? {
        // After an auto-stop, audioRecord is still non-null, so stop still returns the captured
        // audio.
        if (!running && audioRecord == null) return null
        val pcm = finish()
        // Each sample takes 2 bytes, so 12800 bytes / 32000 = 0.4 s, which equals the minimum and
        // is accepted.
        val durationSec = pcm.size / (SAMPLE_RATE * 2f)
        if (durationSec < MIN_DURATION_SEC) return null
        val wav = wrapPcmAsWav(pcm, SAMPLE_RATE)
        return Base64.encodeToString(wav, Base64.NO_WRAP)
    }

    fun cancel() {
        finish()
    }

    /** Общий teardown для [stop]/[cancel]: останавливает фоновый поток, освобождает [AudioRecord], отдаёт PCM. */
    private fun finish(): ByteArray {
        running = false
        // Waits at most 500 ms for the loop to see the cleared flag.
        recordingThread?.join(500)
        recordingThread = null
        audioRecord?.apply {
            // AudioRecord.stop throws IllegalStateException when not recording, and runCatching
            // keeps release running anyway.
            runCatching { stop() }
            release()
        }
        audioRecord = null
        isRecording = false
        // Copies under the same lock the writer uses.
        return synchronized(buffer) { buffer.toByteArray() }
    }

    private fun rms(chunk: ByteArray, len: Int): Float {
        var sumSq = 0.0
        var i = 0
        // Stepping by 2 while i < len - 1 skips a trailing odd byte.
        while (i < len - 1) {
            // Little-endian: the low byte is masked to unsigned and the high byte keeps the sign,
            // so bytes 0x00, 0x80 give -32768.
            val sample = ((chunk[i + 1].toInt() shl 8) or (chunk[i].toInt() and 0xFF)).toShort().toInt()
            sumSq += sample * sample
            i += 2
        }
        val count = len / 2
        if (count == 0) return 0f
        val mean = sqrt(sumSq / count)
        // нормируем по полной шкале 16-битного сэмпла
        val normalized = (mean / 32768.0).coerceIn(0.0, 1.0)
        return normalized.toFloat()
    }

    /** 16-битный mono PCM → законченный WAV (RIFF-заголовок + данные). */
    private fun wrapPcmAsWav(pcm: ByteArray, sampleRate: Int): ByteArray {
        val channels = 1
        val bitsPerSample = 16
        val byteRate = sampleRate * channels * (bitsPerSample / 8)
        val blockAlign = channels * (bitsPerSample / 8)
        val dataSize = pcm.size
        val header = ByteArray(44)
        "RIFF".toByteArray().copyInto(header, 0)
        // The RIFF size counts the 36 header bytes after this field plus the data.
        writeIntLE(header, 4, 36 + dataSize)
        "WAVE".toByteArray().copyInto(header, 8)
        "fmt ".toByteArray().copyInto(header, 12)
        writeIntLE(header, 16, 16)
        writeShortLE(header, 20, 1) // PCM
        writeShortLE(header, 22, channels)
        writeIntLE(header, 24, sampleRate)
        // For 16 kHz mono 16-bit audio this is 16000 * 1 * 2 = 32000 bytes per second.
        writeIntLE(header, 28, byteRate)
        writeShortLE(header, 32, blockAlign)
        writeShortLE(header, 34, bitsPerSample)
        "data".toByteArray().copyInto(header, 36)
        writeIntLE(header, 40, dataSize)
        return header + pcm
    }

    private fun writeIntLE(dest: ByteArray, offset: Int, value: Int) {
        dest[offset] = (value and 0xFF).toByte()
        dest[offset + 1] = ((value shr 8) and 0xFF).toByte()
        dest[offset + 2] = ((value shr 16) and 0xFF).toByte()
        dest[offset + 3] = ((value shr 24) and 0xFF).toByte()
    }

    private fun writeShortLE(dest: ByteArray, offset: Int, value: Int) {
        dest[offset] = (value and 0xFF).toByte()
        dest[offset + 1] = ((value shr 8) and 0xFF).toByte()
    }

    companion object {
        private const val SAMPLE_RATE = 16000
        private const val MAX_DURATION_MS = 30_000L
        private const val MIN_DURATION_SEC = 0.4f
    }
}
