package com.lorvero.lorvero.ui.messages

import android.content.Context
import android.net.Uri
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.lorvero.lorvero.Graph

/** 发送图片：成功后增量拉取新消息并刷新会话列表。 */
internal suspend fun sendPickedImage(
    sending: MutableState<Boolean>,
    context: Context,
    conversation: ChatConversation,
    uri: Uri,
    messages: MutableState<List<ChatMessage>>,
) {
    val token = Graph.auth.validAccessToken()
    // With no token, reset sending and return without a toast.
    if (token == null) {
        sending.value = false
        return
    }
    val result = runCatching { ChatService.sendImage(context, conversation.id, uri, token) }
    if (result.isSuccess) {
        pullNew(messages, conversation)
        ChatStore.notifyListRefresh() // 刷新会话列表
    }
    result.exceptionOrNull()?.let { error ->
        val message = (error as? ChatService.ChatError)?.message ?: "图片发送失败"
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }
    sending.value = false
}
