/*
 * Keeps one shared ExoPlayer in step with the pager. Volume follows the mute flag, a video page
 * plays its stream, and every other case pauses. loadedUrl remembers the prepared address across
 * calls.
 */
package com.lorvero.lorvero.ui.detail

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableState
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer

/**
 * 当前页是否视频：视频页播放 HLS (回退 mp4) + 应用静音，非视频页暂停；
 * 视频页地址变化时重新 prepare；全屏播放互斥。
 */
internal fun syncDetailPlayback(
    detailPlayer: ExoPlayer,
    media: List<DetailMedia>,
    pager: PagerState,
    muted: MutableState<Boolean>,
    fullscreenUrl: MutableState<String?>,
    loadedUrl: MutableState<String?>,
) {
    detailPlayer.volume = if (muted.value) 0f else 1f
    val cur = media.getOrNull(pager.currentPage)
    // An out-of-range page or an image page yields null and pauses.
    val url = if (cur?.isVideo == true) cur.playUrl else null
    // While a fullscreen URL is set, the inline player pauses so the two never play together.
    if (url != null && fullscreenUrl.value == null) {
        // Only a changed address reloads; returning to the same video just resumes.
        if (url != loadedUrl.value) {
            loadedUrl.value = url
            detailPlayer.setMediaItem(MediaItem.fromUri(url))
            detailPlayer.prepare()
        }
        detailPlayer.playWhenReady = true
    } else {
        detailPlayer.pause()
    }
}
