/*
 * Turns an image Uri into JPEG bytes plus the final width and height, with the long edge capped at
 * 1600 px and quality 80. On API 28+ the decoder resizes while decoding. Older versions decode at
 * full size, and the second scaling step shrinks the result. A failed decode, a stream that cannot
 * be opened or a null bitmap all return null.
 */
package com.lorvero.lorvero.core

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import java.io.ByteArrayOutputStream

/**
 * 图片压缩：长边 ≤1600、JPEG q80。API 28+ 用 ImageDecoder 解码时直接缩放。
 * 解码失败返回 null。
 */
object ImageCompress {
    fun compress(context: Context, uri: Uri): Triple<ByteArray, Int, Int>? {
        val decoded = runCatching {
            if (Build.VERSION.SDK_INT >= 28) {
                val source = ImageDecoder.createSource(context.contentResolver, uri)
                ImageDecoder.decodeBitmap(source) { decoder, info, _ ->
                    decoder.isMutableRequired = false
                    val longEdge = maxOf(info.size.width, info.size.height)
                    if (longEdge > 1600) {
                        // Example: 4000×3000 gives a long edge of 4000, f = 0.4, and a target of
                        // 1600×1200.
                        val f = 1600f / longEdge
                        decoder.setTargetSize(
                            (info.size.width * f).toInt(),
                            (info.size.height * f).toInt(),
                        )
                    }
                }
            } else {
                // A null stream or a null result from decodeStream reaches the ?: below and
                // returns null.
                context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
            }
        }.getOrNull() ?: return null

        // This step does nothing for ImageDecoder output that is already ≤1600, but it shrinks
        // BitmapFactory results. toInt truncates, so 3000×1999 gives scale ≈0.5333 and 1600×1066.
        val bitmap = run {
            val longEdge = maxOf(decoded.width, decoded.height)
            if (longEdge <= 1600) decoded else {
                val scale = 1600f / longEdge
                val w = (decoded.width * scale).toInt()
                val h = (decoded.height * scale).toInt()
                Bitmap.createScaledBitmap(decoded, w, h, true)
            }
        }

        val out = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out)
        // The size returned is that of the scaled bitmap, not the source image.
        return Triple(out.toByteArray(), bitmap.width, bitmap.height)
    }
}
