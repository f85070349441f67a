package com.lorvero.lorvero.ui.messages

import androidx.compose.runtime.MutableState
import com.lorvero.lorvero.Graph

// State accessors of the chat room and the suspending routines that mark messages as read,
// pull in newer messages and load older ones.
internal fun getMessages(state: MutableState<List<ChatMessage>>): List<ChatMessage> = state.value

private fun isFirstLoad(state: MutableState<Boolean>): Boolean = state.value
private fun setFirstLoad(state: MutableState<Boolean>, v: Boolean) { state.value = v }

private fun hasMore(state: MutableState<Boolean>): Boolean = state.value
private fun setHasMore(state: MutableState<Boolean>, v: Boolean) { state.value = v }

private fun isLoadingOlder(state: MutableState<Boolean>): Boolean = state.value
private fun setLoadingOlder(state: MutableState<Boolean>, v: Boolean) { state.value = v }

private fun draftText(state: MutableState<String>): String = state.value
private fun isBusy(state: MutableState<Boolean>): Boolean = state.value
internal fun setBusy(state: MutableState<Boolean>, v: Boolean) { state.value = v }

private fun inputText(state: MutableState<String>): String = state.value

/** Отмечает беседу прочитанной (по последнему сообщению) и освежает общий счётчик. */
private suspend fun markRead(conversation: ChatConversation, message: MutableState<List<ChatMessage>>) {
    val token = Graph.auth.validAccessToken() ?: return
    // Marks up to the newest message id; an empty list sends 0.
    ChatService.markRead(conversation.id, getMessages(message).firstOrNull()?.id ?: 0, token)
    ChatStore.refreshUnread()
}

/** Подтягивает сообщения новее последнего локального, добавляет в начало списка и отмечает прочитанным. */
private suspend fun pullNew(
    messages: MutableState<List<ChatMessage>>,
    conversation: ChatConversation,
) {
    val token = Graph.auth.validAccessToken() ?: return
    val newest = getMessages(messages).firstOrNull()?.id ?: 0
    runCatching {
        val r = ChatService.fetchMessages(
            conversation.id, afterId = newest, accessToken = token,
        )
        val known = getMessages(messages).map { it.id }.toSet()
        // The list is kept newest-first, so index 0 holds the newest id. Ids already present are
        // dropped, and the rest are reversed before being put in front.
        val fresh = r.items.filter { it.id !in known }.reversed()
        if (fresh.isNotEmpty()) setMessages(messages, fresh + getMessages(messages))
    }
    // This runs even when the fetch failed, because runCatching swallows the error.
    markRead(conversation, messages)
}

/** Догружает страницу СТАРЕЕ самого старого локального сообщения. */
private suspend fun loadOlder(
    more: MutableState<Boolean>,
    loadingOlder: MutableState<Boolean>,
    messages: MutableState<List<ChatMessage>>,
    conversation: ChatConversation,
) {
    // Skips when the last page was reached or a load is already running.
    if (!hasMore(more) || isLoadingOlder(loadingOlder)) return
    setLoadingOlder(loadingOlder, true)
    val token = Graph.auth.validAccessToken()
    val oldest = getMessages(messages).lastOrNull()?.id
    if (token != null && oldest != null) {
        runCatching {
            val r = ChatService.fetchMessages(conversation.id, beforeId = oldest, accessToken = token)
            val known = getMessages(messages).map { it.id }.toSet()
            setMessages(messages, getMessages(messages) + r.items.reversed().filter { it.id !in known })
            // hasMore changes only after a successful fetch.
            setHasMore(more, r.hasMore)
        }
    }
    // This is reached after a failed or skipped fetch too, so the flag never stays set and a later
    // call can retry.
    setLoadingOlder(loadingOlder, false)
}
