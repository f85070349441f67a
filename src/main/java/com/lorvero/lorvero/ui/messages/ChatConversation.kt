/*
 * Models one conversation row built from server JSON, with display values derived on read: the
 * peer's nickname or a generic label, a preview chosen by last-message type, and a relative time
 * label from conversationTimeText.
 */
package com.lorvero.lorvero.ui.messages

import com.lorvero.lorvero.core.str
import org.json.JSONObject

/** A conversation row. */
data class ChatConversation(
    val id: Int,
    val type: String,
    val lastMessageContent: String?,
    val lastMessageType: String?,
    val lastMessageAt: String?,
    val unreadCount: Int,
    val isPinned: Boolean,
    val isMuted: Boolean,
    val peer: ChatPeer?,
) {
    /** Peer name, falling back to a generic label. */
    val displayName: String
        get() = peer?.nickname ?: "会话"

    /** Last-message preview text. */
    val preview: String
        get() = when (lastMessageType) {
            "image" -> "[图片]"
            "product_card" -> "[商品]"
            "order_card" -> "[订单]"
            "recalled" -> lastMessageContent ?: "撤回了一条消息"
            else -> lastMessageContent ?: ""
        }

    /** Time label of the last message. */
    val displayTime: String
        get() = conversationTimeText(lastMessageAt)

    companion object {
        // Missing numeric fields become 0 through optInt; flags are true only when the value is
        // exactly 1, so a missing flag or a value of 2 reads as false.
        fun parse(o: JSONObject): ChatConversation = ChatConversation(
            id = o.optInt("id"),
            type = o.optString("type"),
            lastMessageContent = o.str("last_message_content"),
            lastMessageType = o.str("last_message_type"),
            lastMessageAt = o.str("last_message_at"),
            unreadCount = o.optInt("unread_count"),
            isPinned = o.optInt("is_pinned") == 1,
            isMuted = o.optInt("is_muted") == 1,
            peer = o.optJSONObject("peer")?.let {
                // A peer exists only when the JSON has a "peer" object; otherwise it stays null
                // and displayName falls back.
                ChatPeer(
                    kind = it.optString("kind"),
                    id = it.optInt("id"),
                    nickname = it.optString("nickname"),
                    avatar = it.str("avatar"),
                )
            },
        )
    }
}
