package com.lorvero.lorvero.ui.messages

import com.lorvero.lorvero.core.str
import org.json.JSONObject
import java.util.Date

/** A single message. */
data class ChatMessage(
    val id: Int,
    val conversationId: Int,
    val senderId: Int,
    val type: String,
    val content: String?,
    val mediaUrl: String?,
    val mediaMeta: String?,
    val isRecalled: Boolean,
    val createdAt: String,
    val senderAvatar: String?,
    val staffName: String?,
    val outgoing: Boolean,
) {
    /** Parsed timestamp, or now if it cannot be parsed. */
    val createdDate: Date
        get() = parseChatTime(createdAt) ?: Date()

    /**
     * Image bubble size (dp, w/h): actual pixel ratio at the default bubble
     * width, height-limited with a minimum width.
     */
    val imageSizeDp: Pair<Float, Float>
        get() {
            // Missing or malformed meta ends up as 0x0 and takes the fixed 160x160 square.
            val meta = mediaMeta?.let { runCatching { JSONObject(it) }.getOrNull() }
            val pw = meta?.optDouble("width", 0.0) ?: 0.0
            val ph = meta?.optDouble("height", 0.0) ?: 0.0
            // Both sides must be positive, which also guards the ratio against division by zero.
            if (pw > 0 && ph > 0) {
                val maxWidth = 180.0   // default bubble width
                val minWidth = 90.0    // smallest bubble width
                val maxHeight = 220.0
                val ratio = pw / ph    // aspect ratio w/h
                var w = maxWidth
                var h = w / ratio      // keep ratio at the default width
                // For a 1000x2000 image, the ratio is 0.5 and h would be 360. It is capped to 220
                // and w becomes 110. A 100x1000 image gives w = max(90, 22) = 90, so the ratio is
                // no longer kept.
                if (h > maxHeight) { h = maxHeight; w = maxOf(minWidth, ratio * h) }
                return w.toFloat() to h.toFloat()
            }
            return 160f to 160f
        }

    /** Decoded product-card payload, or null for non-product_card messages. */
    val productCard: ProductCardPayload?
        get() {
            if (type != "product_card" || content == null) return null
            // Malformed JSON or a missing title yields null, the same as a non-card message.
            val o = runCatching { JSONObject(content) }.getOrNull() ?: return null
            return ProductCardPayload(
                title = o.str("title") ?: return null,
                price = o.str("price"),
                imageUrl = o.str("imageUrl"),
                productUrl = o.str("productUrl"),
            )
        }

    companion object {
        /**
         * A missing created_at becomes "", which createdDate treats as now. A missing outgoing is
         * false.
         */
        fun parse(o: JSONObject): ChatMessage = ChatMessage(
            id = o.optInt("id"),
            conversationId = o.optInt("conversation_id"),
            senderId = o.optInt("sender_id"),
            type = o.optString("type"),
            content = o.str("content"),
            mediaUrl = o.str("media_url"),
            mediaMeta = o.str("media_meta"),
            isRecalled = o.optInt("is_recalled") == 1,
            createdAt = o.optString("created_at"),
            senderAvatar = o.str("sender_avatar"),
            staffName = o.str("staff_name"),
            outgoing = o.optBoolean("outgoing"),
        )
    }
}
