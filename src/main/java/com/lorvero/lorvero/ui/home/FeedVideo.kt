/*
 * Holds a feed video's sources and size, preferring HLS over MP4 for playback and deriving a
 * bounded aspect ratio.
 */
package com.lorvero.lorvero.ui.home

data class FeedVideo(
    val coverUrl: String?,
    val hlsUrl: String?,
    val mp4Url: String?,
    val ready: Boolean,
    val width: Int = 0,
    val height: Int = 0,
) {
    val playUrl: String?
        get() = hlsUrl ?: mp4Url

    /**
     * 1920x1080 gives about 1.78, and 1080x1920 gives 0.5625, which is raised to 0.75; 0.75 is
     * also used when either side is not positive.
     */
    val displayRatio: Float
        get() =
            if (width > 0 && height > 0) {
                (width.toFloat() / height.toFloat()).coerceIn(0.75f, 16f / 9f)
            } else {
                0.75f
            }
}
