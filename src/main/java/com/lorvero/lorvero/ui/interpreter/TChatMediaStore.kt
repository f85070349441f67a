package com.lorvero.lorvero.ui.interpreter

import android.content.Context
import java.io.File

/**
 * Хранилище медиа чата: фото и голосовые по id сообщения.
 * Кэш: filesDir/tchat-media/<msgId>.<ext>.
 */
object TChatMediaStore {
    private val IMAGE_EXTS = setOf("jpg", "jpeg", "png", "webp", "gif")

    private fun dir(context: Context): File {
        val d = File(context.filesDir, "tchat-media")
        if (!d.exists()) d.mkdirs()
        return d
    }

    /** Байты медиа по id сообщения или null, если файла нет или он не читается. */
    fun get(context: Context, id: Int): ByteArray? {
        // The prefix includes the dot, so id 1 never matches "12.jpg". If one id has several
        // extensions, whichever file listFiles returns first wins.
        val f = dir(context).listFiles()?.firstOrNull { it.name.startsWith("$id.") } ?: return null
        return runCatching { f.readBytes() }.getOrNull()
    }

    fun put(context: Context, id: Int, data: ByteArray, ext: String) {
        // Non-positive ids and empty data are dropped, and a failed write is ignored.
        if (id <= 0 || data.isEmpty()) return
        runCatching { File(dir(context), "$id.$ext").writeBytes(data) }
    }

    data class Stats(
        val imageCount: Int,
        val imageBytes: Long,
        val voiceCount: Int,
        val voiceBytes: Long,
    ) {
        val totalBytes: Long get() = imageBytes + voiceBytes
    }

    fun stats(context: Context): Stats {
        var ic = 0; var ib = 0L; var vc = 0; var vb = 0L
        dir(context).listFiles()?.forEach { f ->
            if (f.extension.lowercase() in IMAGE_EXTS) {
                ic++; ib += f.length()
            } else {
                vc++; vb += f.length()
            }
        }
        return Stats(ic, ib, vc, vb)
    }

    fun clear(context: Context) {
        dir(context).listFiles()?.forEach { it.delete() }
    }

    /** Человекочитаемый размер: GB от 1000 MB, иначе MB от 1 MB, иначе KB (не меньше 1). */
    fun sizeLabel(bytes: Long): String {
        val mb = bytes / (1024.0 * 1024.0)
        return when {
            // The threshold is 1000 MB but the divisor is 1024, so 1000 MB shows as "0.98 GB".
            mb >= 1000 -> "%.2f GB".format(mb / 1024.0)
            mb >= 1 -> "%.1f MB".format(mb)
            else -> "%.0f KB".format(kotlin.math.max(1.0, bytes / 1024.0))
        }
    }
}
