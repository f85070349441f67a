package com.lorvero.lorvero.ui.interpreter

import androidx.compose.runtime.MutableState

import com.lorvero.lorvero.Graph

/** Загружает список диалогов с сервера; без токена — пусто. */
private class ConversationsLoad(private val convs: MutableState<List<TChatService.ConvRow>>) {
    suspend fun load() {
        // Without a valid token the list is cleared and no request is made.
        val t = Graph.auth.validAccessToken() ?: run { convs.value = emptyList(); return }
        // Any exception from the request becomes an empty list, so a failed load looks like having
        // no conversations.
        val list = runCatching { TChatService.conversations(t) }.getOrDefault(emptyList())
        convs.value = list
    }
}
