/*
 * Toggles a conversation's mute state through the chat service; without a valid access token,
 * nothing is sent.
 */
package com.lorvero.lorvero.ui.messages

import com.lorvero.lorvero.Graph

suspend fun toggleConversationMute(conv: ChatConversation) {
    val token = Graph.auth.validAccessToken() ?: return
    ChatService.toggleMute(conv.id, token)
}
