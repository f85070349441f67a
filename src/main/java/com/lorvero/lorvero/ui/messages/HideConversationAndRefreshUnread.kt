package com.lorvero.lorvero.ui.messages

import com.lorvero.lorvero.Graph

/** Hides the conversation when a valid access token is available, then refreshes the unread badge. */
internal suspend fun hideConversationAndRefreshUnread(conversation: ChatConversation) {
    // Hiding is skipped when no valid access token is available.
    Graph.auth.validAccessToken()?.let { tok ->
        ChatService.hideConversation(conversation.id, tok)
    }
    // Runs even without a token, so the badge refreshes regardless.
    ChatStore.refreshUnread()
}
