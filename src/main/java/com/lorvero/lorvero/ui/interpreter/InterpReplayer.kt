/*
 * Plays spoken audio for one key at a time through a single MediaPlayer, and exposes playingKey,
 * progress and paused as Compose state for the UI. replay gets speech bytes from
 * InterpreterService.tts using a token from Graph.auth, keeps them in memory, writes them to a
 * cache file and plays it; playBytes plays bytes it is given the same way and also starts progress
 * polling. playingKey acts as the owner of the current playback: each async step checks it again,
 * so a stop or a newer request drops stale work. Calling either play method with the key already
 * playing stops it, and seek and togglePause do nothing unless their key is current.
 */
package com.lorvero.lorvero.ui.interpreter

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.lorvero.lorvero.Graph
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Replays a turn's generated speech with its OWN MediaPlayer. Renders its own audio file to the
 * cache and plays it. Generated audio is cached in memory per (lang, text) so replaying the same
 * turn twice doesn't synthesize it again.
 */
class InterpReplayer(private val scope: CoroutineScope) {
    private var player: MediaPlayer? = null
    /**
     * Entries are only added, and only after a successful synthesis, so a failed fetch is tried
     * again on the next replay.
     */
    private val cache = HashMap<String, ByteArray>()
    private var progressJob: Job? = null
    var playingKey: String? by mutableStateOf(null)
        private set
    /** 0..1 — playback position for the key currently playing; 0 when idle. */
    var progress: Float by mutableStateOf(0f)
        private set

    /** Whether the currently-playing replay is paused (false if not yet started/finished). */
    var paused: Boolean by mutableStateOf(false)
        private set

    private fun startProgressLoop(key: String) {
        progressJob?.cancel()
        progressJob = scope.launch {
            // The loop ends once playingKey changes; finish and stop also cancel the job directly.
            while (playingKey == key) {
                runCatching {
                    val p = player ?: return@runCatching
                    // The duration check avoids dividing by zero before the length is known; 3000
                    // ms into a 12000 ms clip gives 0.25.
                    if (p.duration > 0) progress = p.currentPosition.toFloat() / p.duration
                }
                delay(200)
            }
        }
    }

    fun seek(key: String, fraction: Float) {
        if (playingKey != key) return
        runCatching {
            val p = player ?: return@runCatching
            if (p.duration > 0) {
                // The fraction is clamped, so 1.4 becomes 1; 0.5 of a 12000 ms clip seeks to 6000
                // ms.
                p.seekTo((fraction.coerceIn(0f, 1f) * p.duration).toInt())
                progress = fraction.coerceIn(0f, 1f)
            }
        }
    }

    fun togglePause(key: String) {
        if (playingKey != key) return
        runCatching {
            val p = player ?: return@runCatching
            // Switches on isPlaying, so one call pauses running audio and the next resumes it.
            if (p.isPlaying) { p.pause(); paused = true } else { p.start(); paused = false }
        }
    }

    fun replay(context: Context, text: String, lang: String) {
        // For example, lang "en" and text "hi" give the key "en|hi", which is also the cache key.
        val key = "$lang|$text"
        if (playingKey == key) { stop(); return }
        stop()
        playingKey = key
        scope.launch {
            val bytes = cache[key] ?: run {
                // Without a token, finish clears the state, but only if this key is still current.
                val token = Graph.auth.validAccessToken() ?: run { finish(key); return@launch }
                runCatching { InterpreterService.tts(text, lang, token) }.getOrNull()
                    ?.also { cache[key] = it }
            } ?: run { finish(key); return@launch }
            // Checked again after each suspension, because stop or another request may have
            // replaced this key meanwhile.
            if (playingKey != key) return@launch
            val file = withContext(Dispatchers.IO) {
                File(context.cacheDir, "interp-replay.mp3").also { it.writeBytes(bytes) }
            }
            if (playingKey != key) return@launch
            // Holds the new player outside runCatching so onFailure can release it if setup throws
            // before it is stored in player.
            var created: MediaPlayer? = null
            runCatching {
                val p = MediaPlayer().also { created = it }
                p.setAudioAttributes(replayAttributes(context))
                p.setDataSource(file.absolutePath)
                p.setOnCompletionListener { finish(key) }
                p.prepare(); p.start()
                player = p
            }.onFailure { runCatching { created?.release() }; finish(key) }
        }
    }

    // Voice-communication usage while the audio mode is IN_COMMUNICATION, media usage otherwise.
    private fun replayAttributes(context: Context): AudioAttributes {
        val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val onCall = am.mode == AudioManager.MODE_IN_COMMUNICATION
        return AudioAttributes.Builder()
            .setUsage(if (onCall) AudioAttributes.USAGE_VOICE_COMMUNICATION else AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build()
    }

    /**
     * Plays audio that already exists through the same player the replay uses, with progress
     * tracking for seek and pause, even though no TTS is being synthesized here.
     */
    fun playBytes(context: Context, key: String, bytes: ByteArray) {
        if (playingKey == key) { stop(); return }
        stop()
        playingKey = key
        progress = 0f
        paused = false
        scope.launch {
            val file = withContext(Dispatchers.IO) {
                // Uses a file name apart from replay's, so each path overwrites only its own file.
                File(context.cacheDir, "tchat-voice.mp3").also { it.writeBytes(bytes) }
            }
            if (playingKey != key) return@launch
            var created: MediaPlayer? = null
            runCatching {
                val p = MediaPlayer().also { created = it }
                p.setAudioAttributes(replayAttributes(context))
                p.setDataSource(file.absolutePath)
                p.setOnCompletionListener { finish(key) }
                p.prepare(); p.start()
                player = p
                startProgressLoop(key)
            }.onFailure { runCatching { created?.release() }; finish(key) }
        }
    }

    private fun finish(key: String) {
        // The key check keeps an older clip's completion from clearing the state of a newer one.
        if (playingKey == key) { playingKey = null; progress = 0f; paused = false }
        progressJob?.cancel()
    }

    fun stop() {
        progressJob?.cancel()
        // Release errors are swallowed so that all state below is still reset.
        runCatching { player?.release() }
        player = null
        playingKey = null
        progress = 0f
        paused = false
    }
}
