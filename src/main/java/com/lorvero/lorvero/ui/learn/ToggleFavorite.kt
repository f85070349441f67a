package com.lorvero.lorvero.ui.learn

import com.lorvero.lorvero.Graph

/** Переключает «любимое» для элемента. Без токена вызывает onNeedLogin. */
internal suspend fun toggleFavorite(itemId: Int, onNeedLogin: () -> Unit) {
    // Without a valid token, onNeedLogin runs and nothing is toggled.
    val token = Graph.auth.validAccessToken() ?: return onNeedLogin()
    LearnFavStore.toggle(itemId, token)
}
