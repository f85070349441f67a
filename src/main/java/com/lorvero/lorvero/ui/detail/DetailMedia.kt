/*
 * Holds one detail-page media entry, image or video, and derives which address to display and to
 * play.
 */
package com.lorvero.lorvero.ui.detail

data class DetailMedia(
    val type: String,
    val url: String? = null,
    val coverUrl: String? = null,
    val hlsUrl: String? = null,
    val mp4Url: String? = null,
    val duration: Int = 0,
    val ready: Boolean = false,
) {
    val isVideo: Boolean get() = type == "video"
    /**
     * HLS wins; mp4 is used only when hlsUrl is null.
     */
    val playUrl: String? get() = hlsUrl ?: mp4Url
    val displayUrl: String? get() = if (isVideo) coverUrl else url
}
