package com.lorvero.lorvero.ui.messages

import androidx.compose.runtime.MutableState

/** 加载更早消息。 */
internal suspend fun loadOlderMessages(
    hasOlder: MutableState<Boolean>,
    loadingOlder: MutableState<Boolean>,
    messages: MutableState<List<ChatMessage>>,
    conversation: ChatConversation,
) {
    // Thin wrapper; all state handling happens inside loadOlder.
    loadOlder(hasOlder, loadingOlder, messages, conversation)
}
