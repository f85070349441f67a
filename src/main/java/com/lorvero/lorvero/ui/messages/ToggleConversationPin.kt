/*
 * Toggles a conversation's pin through the chat service; without a valid access token, nothing is
 * sent.
 */
package com.lorvero.lorvero.ui.messages

import com.lorvero.lorvero.Graph

suspend fun toggleConversationPin(conv: ChatConversation) {
    val token = Graph.auth.validAccessToken() ?: return
    ChatService.togglePin(conv.id, token)
}
