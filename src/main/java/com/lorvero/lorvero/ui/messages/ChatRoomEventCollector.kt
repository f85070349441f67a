package com.lorvero.lorvero.ui.messages

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.flow.FlowCollector

import org.json.JSONObject

/**
 * chat_message 推送：仅本会话事件触发增量刷新。
 * chat_recall：原地把对应消息切成撤回态并清空其内容。
 */
internal class ChatRoomEventCollector<T>(
    private val conversation: ChatConversation,
    private val messages: MutableState<List<ChatMessage>>,
) : FlowCollector<JSONObject> {

    override suspend fun emit(value: JSONObject) {
        // A missing conversation_id reads as 0, so such events are dropped unless this id is 0.
        if (value.optInt("conversation_id") != conversation.id) return
        if (value.optString("event") == "chat_recall") {
            val recalledId = value.optInt("message_id")
            messages.value = messages.value.map {
                if (it.id == recalledId) it.copy(content = null, imageUrl = null, recalled = true) else it
            }
        } else {
            // Every other event type triggers an incremental pull.
            pullNew(messages, conversation)
        }
    }
}
