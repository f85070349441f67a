package com.lorvero.lorvero.ui.learn

/** Warm the audio cache for every item in a fetched lesson that has audio. */
suspend fun prefetchLessonAudio(resp: LearnUnitResp) {
    // Items with a null audioUrl are skipped, so the list may be empty.
    LearnAudioCache.prefetch(resp.unit.items.mapNotNull { it.audioUrl })
}
