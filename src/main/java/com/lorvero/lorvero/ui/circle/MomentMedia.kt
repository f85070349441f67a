package com.lorvero.lorvero.ui.circle

/** 单个媒体. video 类型带 transcode_status, 非 null 且 != done 时视频未就绪. */
data class MomentMedia(
    val type: String,          // 如 video
    val thumbUrl: String?,
    val previewUrl: String?,
    val originalUrl: String?,
    val coverUrl: String?,
    val mp4Url: String?,
    val width: Int,
    val height: Int,
    val transcodeStatus: String?,
) {
    val isVideo get() = type == "video"
    /**
     * Non-video media is always ready; a video is ready only when its status is null or "done".
     */
    val videoReady get() = !isVideo || transcodeStatus == null || transcodeStatus == "done"
}
