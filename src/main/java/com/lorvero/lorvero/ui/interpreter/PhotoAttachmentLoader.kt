/*
 * Turns picked images into pending JPEG attachments, one for each URI that can be read and
 * decoded, and shrinks large images before compressing them.
 */
package com.lorvero.lorvero.ui.interpreter

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri

import androidx.compose.runtime.snapshots.SnapshotStateList

import java.io.ByteArrayOutputStream

internal class PhotoAttachmentLoader(
    private val uris: List<Uri>,
    private val pending: SnapshotStateList<PendingAttachment>,
    private val context: Context,
) {
    suspend fun load() {
        for (u in uris) {
            // A URI that can't be read or decoded is skipped, and the remaining URIs still load.
            val bytes = runCatching {
                context.contentResolver.openInputStream(u)?.use { it.readBytes() }
            }.getOrNull() ?: continue
            val src = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: continue
            // Downscale so the longer side is at most 1600 px.
            val scale = minOf(1f, 1600f / maxOf(src.width, src.height))
            // A 4000x3000 photo gives a scale of 0.4 and becomes 1600x1200, while a 1200x900 photo
            // keeps a scale of 1 and is not resized.
            val scaled = if (scale < 1f) {
                Bitmap.createScaledBitmap(
                    src,
                    (src.width * scale).toInt(),
                    (src.height * scale).toInt(),
                    true,
                )
            } else src
            val out = ByteArrayOutputStream()
            // This uses quality 82 on the 0–100 scale, and every result is named photo.jpg
            // whatever the source was called.
            scaled.compress(Bitmap.CompressFormat.JPEG, 82, out)
            pending.add(
                PendingAttachment("image", out.toByteArray(), "photo.jpg", "image/jpeg"),
            )
        }
    }
}
