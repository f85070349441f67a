package com.lorvero.lorvero.ui.learn

/**
 * 后台预缓存数字表全部录音：汇总所有单元条目中非空的 audioUrl 交给 LearnAudioCache 预取。
 */
private suspend fun prefetchNumbersAudio(course: LearnCourseResp) {
    // Items are gathered from all units in unit order. Null or empty URLs are dropped before
    // prefetching.
    val urls = course.units.flatMap { it.items }.mapNotNull { it.audioUrl }.filter { it.isNotEmpty() }
    LearnAudioCache.prefetch(urls)
}
