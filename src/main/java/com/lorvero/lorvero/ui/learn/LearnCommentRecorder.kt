/*
 * Captures microphone audio into a timestamped AAC/MPEG-4 file in the app cache and hands back its
 * bytes with a whole-second duration. start configures and starts a MediaRecorder, then launches a
 * background thread that every 80 ms writes amplitude and elapsed time into Compose state, read
 * through isRecording, level and elapsedSec. stop or cancel must follow start: both clear the
 * polling flag that ends the thread, release the recorder and drop the file, but only stop reads
 * the bytes first.
 */
package com.lorvero.lorvero.ui.learn

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import java.io.File

/**
 * Records a learner comment to its own cache file, up to 30 seconds long.
 */
class LearnCommentRecorder(private val context: Context) {

    private val isRecordingState = mutableStateOf(false)
    val isRecording: Boolean get() = isRecordingState.value
    private val levelState = mutableFloatStateOf(0f)
    val level: Float get() = levelState.floatValue
    private val elapsedSecState = mutableFloatStateOf(0f)
    val elapsedSec: Float get() = elapsedSecState.floatValue

    private var recorder: MediaRecorder? = null
    private var outputFile: File? = null
    private var startTime = 0L
    private var levelJob: Thread? = null
    /**
     * Volatile so the polling thread sees the false written by stop or cancel from another thread
     * and leaves its loop.
     */
    @Volatile private var polling = false

    fun start(): Boolean {
        val file = File(context.cacheDir, "learn_comment_${System.currentTimeMillis()}.m4a")
        // Held outside the runCatching result so onFailure can release a recorder that was built
        // but failed later, and then delete the file.
        var created: MediaRecorder? = null
        return runCatching {
            val mr = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                MediaRecorder(context) else @Suppress("DEPRECATION") MediaRecorder()
            created = mr
            mr.setAudioSource(MediaRecorder.AudioSource.MIC)
            mr.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            mr.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            mr.setAudioSamplingRate(44100)
            mr.setAudioEncodingBitRate(64 * 1000)
            // The recorder halts itself at 30 s, and the elapsed display is capped at the same
            // value.
            mr.setMaxDuration(MAX_DURATION_MS)
            mr.setOutputFile(file.absolutePath)
            mr.prepare()
            mr.start()
            recorder = mr
            outputFile = file
            startTime = System.currentTimeMillis()
            isRecordingState.value = true

            // Polls the amplitude for the level meter and updates the elapsed time
            polling = true
            levelJob = Thread {
                while (polling) {
                    val amp = runCatching { recorder?.maxAmplitude ?: 0 }.getOrDefault(0)
                    // For example, an amplitude of 16384 gives 16384 / 32768 = 0.5 on the meter.
                    levelState.floatValue = (amp / 32768f).coerceIn(0f, 1f)
                    elapsedSecState.floatValue = ((System.currentTimeMillis() - startTime) / 1000f).coerceAtMost(MAX_DURATION_MS / 1000f)
                    Thread.sleep(80)
                }
            }.also { it.start() }
        }.onFailure { runCatching { created?.release() }; file.delete() }.isSuccess
    }

    fun stop(): Pair<ByteArray, Int>? {
        if (!isRecording) return null
        polling = false
        isRecordingState.value = false
        // Integer division truncates, so 2.9 s gives 2, while 0.4 s is raised to 1 and 45 s is cut
        // to 30.
        val durationSec = (((System.currentTimeMillis() - startTime) / 1000L).toInt()).coerceIn(1, MAX_DURATION_MS / 1000)
        // MediaRecorder.stop throws when nothing valid was captured, and a failed stop makes this
        // method return null.
        val stopped = runCatching { recorder?.stop() }
        runCatching { recorder?.release() }
        recorder = null
        val file = outputFile
        outputFile = null
        return if (stopped.isSuccess && file != null && file.exists()) {
            val bytes = file.readBytes()
            file.delete()
            if (durationSec < 1 || bytes.isEmpty()) null else bytes to durationSec
        } else { file?.delete(); null }
    }

    /**
     * Discards the recording without reading it, and also works when idle because each step
     * tolerates a null recorder or file.
     */
    fun cancel() {
        polling = false
        isRecordingState.value = false
        runCatching { recorder?.stop() }
        runCatching { recorder?.release() }
        recorder = null
        outputFile?.delete()
        outputFile = null
    }

    companion object {
        private const val MAX_DURATION_MS = 30_000
    }
}
