package com.lorvero.lorvero.ui.learn

import com.lorvero.lorvero.Graph
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext

/**
 * On-device cache of the Learn audio clips.
 *
 * Each clip is fetched once over the network, written to the app cache under a
 * name derived from a SHA-256 hash of its URL, and reused after that.
 * Pure URL-keyed `HttpURLConnection` + file I/O.
 */
internal object LearnAudioCache {

    internal val dir: File by lazy {
        File(Graph.appContext.cacheDir, "learn_audio").apply { mkdirs() }
    }

    internal fun keyFor(url: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(url.toByteArray(Charsets.UTF_8))
        // The 32-byte digest gives 64 hex characters; keeping the first 24 (12 bytes) still gives
        // each URL a fixed, filesystem-safe name.
        return digest.joinToString("") { "%02x".format(it) }.take(24)
    }

    fun cachedFile(url: String): File = File(dir, keyFor(url))

    /** Absolute path of the cached clip, or null if it isn't on-device yet. */
    fun cachedPath(url: String): String? {
        val f = cachedFile(url)
        // Uses the same 200-byte threshold as download, so a short or empty file never counts as
        // cached.
        return if (f.exists() && f.length() > 200) f.absolutePath else null
    }

    /** Download one clip to the cache. Returns true on success. Never throws. */
    internal suspend fun download(url: String): Boolean = withContext(Dispatchers.IO) {
        runCatching {
            val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 15_000
                readTimeout = 15_000
            }
            conn.inputStream.use { input ->
                val bytes = input.readBytes()
                // Bodies of 200 bytes or fewer are rejected and nothing is written.
                if (bytes.size <= 200) return@withContext false
                // Writing to a .tmp file and renaming keeps a partly written clip from appearing
                // under the name cachedPath checks.
                val out = File(dir, keyFor(url) + ".tmp")
                out.writeBytes(bytes)
                out.renameTo(cachedFile(url))
            }
            true
        }.getOrDefault(false)
    }

    /** Ensure a clip is cached (downloading if needed); returns its path or null. */
    suspend fun ensure(url: String): String? =
        cachedPath(url) ?: if (download(url)) cachedPath(url) else null

    /**
     * Background, bounded-concurrency prefetch that fills the cache.
     * Empty URLs and already-cached clips are skipped; at most four downloads
     * run at once.
     */
    suspend fun prefetch(urls: List<String>) = coroutineScope {
        val sem = Semaphore(4)
        // Cached clips are checked once, before any download starts.
        urls.filter { it.isNotEmpty() && cachedPath(it) == null }
            .map { url -> async(Dispatchers.IO) { sem.withPermit { download(url) } } }
            .forEach { it.await() }
    }
}
