/*
 * Holds one shared file path for observers until it is consumed; a second set before then replaces
 * the first.
 */
package com.lorvero.lorvero.core

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object ShareRouteStore {
    private val _pendingFile = MutableStateFlow<String?>(null)
    val pendingFile: StateFlow<String?> = _pendingFile

    fun set(path: String) { _pendingFile.value = path }
    fun consume(): String? {
        val v = _pendingFile.value
        _pendingFile.value = null
        return v
    }
}
