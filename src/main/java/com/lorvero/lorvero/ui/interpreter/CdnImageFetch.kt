package com.lorvero.lorvero.ui.interpreter

import java.net.URL

/** Загружает байты картинки с CDN по URL. Null — не взялось. */
private class CdnImageFetch(private val url: String) {
    /**
     * Any failure, whether a bad URL, a network error or a read error, ends as null, so no
     * exception reaches the caller.
     */
    suspend fun fetch(): ByteArray? = runCatching {
        URL(url).openStream().use { it.readBytes() }
    }.getOrNull()
}
