package com.lorvero.lorvero.ui.publish

import android.graphics.Bitmap
import android.net.Uri
import java.io.File

/**
 * One chosen item (photo or video).
 * For videos, [videoFile] and [videoMime] describe the source file.
 */
data class PublishMediaEntry(
    val uri: Uri? = null,
    val isVideo: Boolean = false,
    val videoFile: File? = null,
    val videoMime: String? = null,
    val thumb: Bitmap? = null,
    val durationSec: Int = 0,
    val width: Int = 0,
    val height: Int = 0
)
