/*
 * Holds a pending push route type as an observable flow, plus an article id that is read once.
 */
package com.lorvero.lorvero.core

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object PushRouteStore {
    private val _pendingType = MutableStateFlow<String?>(null)
    val pendingType: StateFlow<String?> = _pendingType

    @Volatile private var articleId: Int = 0

    fun set(type: String?) {
        // Null becomes an empty string, so null only ever means nothing is pending.
        _pendingType.value = type ?: ""
    }
    fun setArticleId(id: Int) { articleId = id }
    fun consumeArticleId(): Int { val v = articleId; articleId = 0; return v }
    fun consume() { _pendingType.value = null }
}
