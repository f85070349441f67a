/*
 * Keeps the favourite course ids as Compose state, fetched from LearnService with the current
 * access token. Toggles update that state optimistically, and only this object can assign it.
 */
package com.lorvero.lorvero.ui.learn

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.lorvero.lorvero.Graph

/** Реактивный набор id любимых курсов. */
internal object LearnFavStore {
    var ids by mutableStateOf<Set<Int>>(emptySet()); private set
    var loaded by mutableStateOf(false); private set

    suspend fun loadIfNeeded() {
        if (!loaded) refresh()
    }

    suspend fun refresh() {
        // Without a token, ids are cleared and loaded is reset, so the next loadIfNeeded call
        // fetches again.
        val t = Graph.auth.validAccessToken() ?: run { ids = emptySet(); loaded = false; return }
        // A failed fetch leaves both ids and loaded unchanged.
        runCatching { LearnService.favIds(t) }.onSuccess { ids = it.toSet(); loaded = true }
    }

    /** Оптимистично переключает избранное, откатывает при ошибке. */
    suspend fun toggle(itemId: Int, token: String) {
        val wasFav = itemId in ids
        // The id is flipped before the request. For example, absent id 5 is added, then the
        // server's boolean decides the final state, or a failure removes it again.
        ids = if (wasFav) ids - itemId else ids + itemId
        runCatching { LearnService.favToggle(itemId, token) }
            .onSuccess { now -> ids = if (now) ids + itemId else ids - itemId }
            .onFailure { ids = if (wasFav) ids + itemId else ids - itemId }
    }
}
