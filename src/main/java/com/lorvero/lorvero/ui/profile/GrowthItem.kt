package com.lorvero.lorvero.ui.profile

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Comment
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Photo
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Subject
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * subtotal is stored as given, not computed here from count and points.
 */
private data class GrowthItem(val key: String, val count: Int, val points: Int, val subtotal: Int) {
    /**
     * Unknown keys show the raw key as their label.
     */
    val label get() = when (key) {
        "post" -> "发布信息"; "text" -> "文字动态"; "image" -> "侨友圈图片"
        "video" -> "视频动态"; "comment" -> "评论"; else -> key
    }
    /**
     * Unknown keys fall back to the star icon.
     */
    val icon: ImageVector get() = when (key) {
        "post" -> Icons.Filled.Description
        "text" -> Icons.Filled.Subject
        "image" -> Icons.Filled.Photo
        "video" -> Icons.Filled.Videocam
        "comment" -> Icons.AutoMirrored.Filled.Comment
        else -> Icons.Filled.Star
    }
}
