package com.lorvero.lorvero.ui.learn

/** 预缓存音素录音 URL。 */
private suspend fun prefetchPhonicsAudio(urls: List<String>) {
    // Unlike the other prefetchers, this one does no filtering, and empty strings reach the cache
    // as given.
    LearnAudioCache.prefetch(urls)
}
