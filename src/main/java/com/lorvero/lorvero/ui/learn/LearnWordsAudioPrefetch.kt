package com.lorvero.lorvero.ui.learn

/** 预拉课程各单元条目中非空的音频地址。 */
suspend fun prefetchWordsAudio(resp: LearnCourseResp) {
    // Null and empty addresses are dropped here; duplicates are passed through unchanged.
    LearnAudioCache.prefetch(
        resp.units
            .flatMap { it.items }
            .mapNotNull { it.audioUrl }
            .filter { it.isNotEmpty() }
    )
}
