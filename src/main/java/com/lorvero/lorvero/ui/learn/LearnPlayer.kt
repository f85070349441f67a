package com.lorvero.lorvero.ui.learn

import android.media.MediaPlayer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Trình phát âm thanh: tải file về cache (LearnAudioCache), rồi phát
 * bằng đường dẫn file cục bộ; nếu không có đường dẫn thì phát trực tiếp từ URL.
 */
class LearnPlayer {
    private var mediaPlayer: MediaPlayer? = null
    var isPlaying by mutableStateOf(false)
        private set
    var currentUrl: String? by mutableStateOf(null)
        private set
    private var playRequest = 0

    fun play(url: String, scope: CoroutineScope, rate: Float = 1f, onFinished: () -> Unit = {}) {
        // Releases any earlier player first, so only one plays at a time.
        stop()
        currentUrl = url
        val request = ++playRequest
        scope.launch(Dispatchers.IO) {
            val path = LearnAudioCache.ensure(url)
            withContext(Dispatchers.Main) {
                // A later play() or stop() ran while caching ran, so this request
                // is stale and must not start.
                if (currentUrl != url || request != playRequest) return@withContext
                try {
                    val mp = MediaPlayer()
                    mp.setDataSource(path ?: url)   // path null → phát trực tiếp từ url
                    mp.setOnPreparedListener {
                        if (rate != 1f) {
                            it.playbackParams = it.playbackParams.setSpeed(rate)
                        }
                        it.start()
                        isPlaying = true
                    }
                    mp.setOnCompletionListener {
                        isPlaying = false
                        onFinished()
                        release()
                    }
                    // Returning true marks the error handled, so the completion listener does not
                    // also run.
                    mp.setOnErrorListener { _, _, _ ->
                        isPlaying = false; release(); true
                    }
                    // Stored before prepareAsync so a stop() during preparation still releases it.
                    mediaPlayer = mp
                    mp.prepareAsync()
                } catch (_: Throwable) {
                    isPlaying = false
                }
            }
        }
    }

    fun stop() {
        release()
        isPlaying = false
        currentUrl = null
    }

    private fun release() {
        try {
            // stop() can throw on a player not yet prepared; release must still proceed.
            mediaPlayer?.apply {
                try { stop() } catch (_: Throwable) {}
                release()
            }
        } catch (_: Throwable) {}
        mediaPlayer = null
    }
}
