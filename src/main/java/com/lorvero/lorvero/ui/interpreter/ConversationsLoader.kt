/*
 * Replaces the observed conversation list with the server's list for the signed-in user.
 */
package com.lorvero.lorvero.ui.interpreter

import androidx.compose.runtime.MutableState

import com.lorvero.lorvero.Graph

internal class ConversationsLoader(
    private val convs: MutableState<List<TChatService.ConvRow>>,
) {
    suspend fun load() {
        val token = Graph.auth.validAccessToken()
        if (token == null) {
            convs.value = emptyList()
            return
        }
        // Any failure in the fetch leaves an empty list instead of propagating the exception.
        val standard = runCatching { TChatService.conversations(token) }.getOrNull() ?: emptyList()
        convs.value = standard
    }
}
