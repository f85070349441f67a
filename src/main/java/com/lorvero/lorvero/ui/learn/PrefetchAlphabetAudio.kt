package com.lorvero.lorvero.ui.learn

import androidx.compose.runtime.MutableState

/**
 * 后台预缓存字母表的录音：收集非空的 audioUrl 交给 LearnAudioCache 预取。
 */
internal suspend fun prefetchAlphabetAudio(items: MutableState<List<LearnItem>>) {
    // Items without a recording drop out here, both null and empty URLs, so only real URLs are
    // prefetched.
    val urls = items.value.mapNotNull { it.audioUrl }.filter { it.isNotEmpty() }
    LearnAudioCache.prefetch(urls)
}
