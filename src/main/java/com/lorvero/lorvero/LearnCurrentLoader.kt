/*
 * Fetches the strictness pair with a fresh access token and stores its first element in current.
 * With no token or on any error, current keeps its old value.
 */
package com.lorvero.lorvero

import androidx.compose.runtime.MutableState
import com.lorvero.lorvero.ui.learn.LearnService

/**
 * Читаем текущую строгость с сервера.
 */
class LearnCurrentLoader(
  private val current: MutableState<String>,
) {
  suspend fun load() {
    runCatching {
      val a = Graph.auth.validAccessToken() ?: return@runCatching
      current.value = LearnService.strictnessGet(a).first
    }
  }
}
