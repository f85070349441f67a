package com.lorvero.lorvero.ui.learn

/** Прогревает аудио-кэш для всех непустых аудио-ссылок любимых курсов. */
internal suspend fun prefetchCourseAudio(courses: List<LearnFavCourse>) =
    LearnAudioCache.prefetch(
        courses.flatMap { it.units }.flatMap { it.items }.mapNotNull { it.audioUrl }.filter { it.isNotEmpty() }
    )
