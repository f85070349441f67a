/*
 * Wraps the chat server's HTTP endpoints as suspend functions that build query strings or JSON
 * bodies, call Graph.api, and turn the JSON replies into page objects, ids or ChatError. List
 * calls read a JSON array, skip entries that are not objects, and report has_more plus an optional
 * cursor so callers can page. Every send goes through sendMessage, which checks success and
 * returns the new message id. Image sending runs four steps in order: compress, get a signed
 * upload URL, PUT the bytes to that URL, then record the resulting CDN URL as an image message.
 */
package com.lorvero.lorvero.ui.messages

import android.content.Context
import android.net.Uri
import com.lorvero.lorvero.Graph
import com.lorvero.lorvero.core.ImageCompress
import com.lorvero.lorvero.core.str
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/**
 * 聊天 HTTP 服务。
 * 走 chat.php（get_or_create / conversations / messages / send / mark_read /
 * pin / mute / hide / recall）+ chat-oss-sign.php（图片 OSS 直传）。
 *
 * 全程复用 Graph.api。本类纯 HTTP，不持久化。
 */
object ChatService {

    // ─── data ───

    data class ConversationsPage(val items: List<ChatConversation>, val nextCursor: Int?, val hasMore: Boolean)
    /**
     * Unlike conversations, a message page carries no cursor of its own, so callers must build the
     * next cursor or after value themselves.
     */
    data class MessagesPage(val items: List<ChatMessage>, val hasMore: Boolean)

    /**
     * Thrown with the server's error text when there is one, or with a fixed fallback message
     * otherwise.
     */
    class ChatError(message: String) : Exception(message)

    // ─── 会话列表 / 消息（cursor 分页）───

    suspend fun fetchConversations(cursor: Int? = null, token: String?): ConversationsPage {
        /**
         * The page size is fixed at 30. A null cursor requests the first page.
         */
        val path = if (cursor != null)
            "/api/v1/chat.php?action=conversations&limit=30&cursor=$cursor"
        else
            "/api/v1/chat.php?action=conversations&limit=30"
        val text = Graph.api.get(path, token)
        val json = JSONObject(text)
        val arr = json.optJSONArray("conversations") ?: JSONArray()
        val items = mutableListOf<ChatConversation>()
        for (i in 0 until arr.length()) {
            arr.optJSONObject(i)?.let { ChatConversation.parse(it) }?.let { items.add(it) }
        }
        /**
         * isNull is also true when the key is absent, so a missing next_cursor and a JSON null
         * both become null rather than 0.
         */
        val next = if (json.isNull("next_cursor")) null else json.optInt("next_cursor")
        return ConversationsPage(items, next, json.optBoolean("has_more"))
    }

    /**
     * 取消息。cursor、after 有值时分别作为查询参数附加。
     */
    suspend fun fetchMessages(
        conversationId: Int, cursor: Int? = null, after: Int? = null, token: String?,
    ): MessagesPage {
        // Both cursor and after are appended when both are given. The server decides how to
        // combine them.
        var path = "/api/v1/chat.php?action=messages&conversation_id=$conversationId&limit=30"
        cursor?.let { path += "&cursor=$it" }
        after?.let { path += "&after=$it" }
        val text = Graph.api.get(path, token)
        val json = JSONObject(text)
        val arr = json.optJSONArray("messages") ?: JSONArray()
        val items = mutableListOf<ChatMessage>()
        for (i in 0 until arr.length()) {
            arr.optJSONObject(i)?.let { ChatMessage.parse(it) }?.let { items.add(it) }
        }
        return MessagesPage(items, json.optBoolean("has_more"))
    }

    // ─── 发送 ───

    private suspend fun sendMessage(body: JSONObject, token: String?): Int {
        val text = Graph.api.postJson("/api/v1/chat.php", body.toString(), token)
        val json = JSONObject(text)
        // success missing or false counts as failure. The message comes from the "error" key.
        if (!json.optBoolean("success")) throw ChatError(json.optString("error", "发送失败"))
        // Returns 0 if the reply has no message_id.
        return json.optInt("message_id")
    }

    suspend fun sendText(conversationId: Int, content: String, token: String?): Int {
        val c = JSONObject().apply {
            put("action", "send"); put("conversation_id", conversationId)
            put("type", "text"); put("content", content)
        }
        return sendMessage(c, token)
    }

    /** 图片直传 OSS：压缩 → 签名拿 putUrl/cdnUrl → OSS PUT → chat.php type=image 入库。 */
    suspend fun sendImage(context: Context, conversationId: Int, uri: Uri, token: String?): Int {
        // Compression runs on the IO dispatcher. A null result stops the send before any network
        // call.
        val triple = withContext(Dispatchers.IO) { ImageCompress.compress(context, uri) }
            ?: throw ChatError("图片处理失败")
        val (bytes, w, h) = triple

        // 1) 签名
        val signText = Graph.api.postJson(
            "/api/v1/chat-oss-sign.php",
            JSONObject().apply { put("filename", "chat.jpg"); put("size", bytes.size); put("type", "image/jpeg") }.toString(),
            token,
        )
        // The signing endpoint reports failure under "message", not "error" as chat.php does.
        val sign = JSONObject(signText)
        if (!sign.optBoolean("success")) throw ChatError(sign.optString("message", "签名失败"))
        // Both URLs are required. The PUT uses putUrl and the stored message uses cdnUrl.
        val putUrl = sign.str("putUrl") ?: throw ChatError("签名失败")
        val cdnUrl = sign.str("cdnUrl") ?: throw ChatError("签名失败")

        // 2) 直传 OSS
        withContext(Dispatchers.IO) {
            // The signing request declared bytes.size and image/jpeg, so the PUT sends exactly
            // these bytes with the same type.
            val req = Request.Builder().url(putUrl)
                .put(bytes.toRequestBody("image/jpeg".toMediaType())).build()
            // Uses the separate ossHttp client and not Graph.api. A non-2xx status throws here, so
            // no image message is recorded for a failed upload.
            ossHttp.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) throw ChatError("图片上传失败(${resp.code})")
            }
        }

        // 3) chat.php type=image 入库
        val body = JSONObject().apply {
            // media_meta carries the compressed image's width and height, not the original file's.
            put("action", "send"); put("conversation_id", conversationId)
            put("type", "image"); put("media_url", cdnUrl)
            put("media_meta", JSONObject().put("width", w).put("height", h))
        }
        return sendMessage(body, token)
    }

    /** ossHttp：OSS 直传专用。 */
    private val ossHttp = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS).build()

    // ─── 开会话 ───

    suspend fun getOrCreateConversation(
        peerId: Int, peerName: String, peerAvatar: String?, token: String?,
        sourceType: String? = null, sourceRef: String? = null,
    ): ChatConversation {
        // source_ref is sent only together with source_type. A sourceRef given without a
        // sourceType is dropped.
        var path = "/api/v1/chat.php?action=get_or_create&peer_id=$peerId"
        if (sourceType != null) {
            path += "&source_type=$sourceType"
            if (sourceRef != null) path += "&source_ref=$sourceRef"
        }
        // A missing or non-positive conversation_id is treated as failure, with the server's
        // "error" text if present.
        val json = JSONObject(Graph.api.get(path, token))
        val id = json.optInt("conversation_id")
        if (id <= 0) throw ChatError(json.str("error") ?: "无法发起私信")
        val convType = json.optString("conv_type", "private")
        // The peer is built from the caller's arguments, not from the server reply. Only id and
        // conv_type come from the response.
        val peer = ChatPeer("user", peerId, peerName, peerAvatar)
        return ChatConversation(id, convType, null, null, null, 0, false, false, peer)
    }

    /** 把商品/空间作为商品卡片发进会话（已发过同 productUrl 则跳过）。 */
    suspend fun sendListingCard(
        conversationId: Int, title: String, itemId: Int, price: String?,
        imageUrl: String?, detailUrl: String, token: String?,
    ) {
        // 幂等：先读最近消息，已有同 productUrl 的 product_card 就跳过
        val recent = runCatching { fetchMessages(conversationId, token = token) }.getOrNull()
        // Only the one page that fetchMessages returns without a cursor is checked. If that fetch
        // fails, recent is null and the card is sent anyway.
        if (recent != null && recent.items.any { it.productCard?.productUrl == detailUrl }) return
        // Send errors are caught and discarded, so callers get no signal that the card was not
        // sent.
        runCatching {
            // The nested card object is serialised to a string and sent as "content", not as a
            // nested JSON object.
            val body = JSONObject().apply {
                put("action", "send"); put("conversation_id", conversationId)
                put("type", "product_card")
                put("content", JSONObject().apply {
                    put("title", title); put("productId", itemId)
                    // A null price becomes the fixed "面议" text and a null imageUrl becomes an
                    // empty string.
                    put("price", price ?: "面议"); put("imageUrl", imageUrl ?: "")
                    put("productUrl", detailUrl)
                }.toString())
            }
            sendMessage(body, token)
        }
    }

    /** 未读消息总数。 */
    suspend fun fetchUnread(token: String?): Int =
        JSONObject(Graph.api.get("/api/v1/chat.php?action=unread", token)).optInt("unread")

    /**
     * Failures are swallowed. The read position is passed as lastMessageId, and the server applies
     * it.
     */
    suspend fun markRead(conversationId: Int, lastMessageId: Int, token: String?) {
        runCatching {
            Graph.api.postJson(
                "/api/v1/chat.php",
                JSONObject().apply {
                    put("action", "mark_read"); put("conversation_id", conversationId)
                    put("last_message_id", lastMessageId)
                }.toString(),
                token,
            )
        }
    }

    // ─── 撤回 / 置顶 / 免打扰 / 隐藏 ───

    suspend fun recall(messageId: Int, token: String?) {
        // Unlike markRead, a failed recall throws ChatError with the server's "error" text.
        val text = Graph.api.postJson("/api/v1/chat.php", JSONObject().put("action", "recall").put("message_id", messageId).toString(), token)
        val json = JSONObject(text)
        if (!json.optBoolean("success")) throw ChatError(json.optString("error", "撤回失败"))
    }

    /**
     * The response is neither parsed nor checked, so these actions fail silently unless Graph.api
     * itself throws.
     */
    private suspend fun convAction(action: String, conversationId: Int, token: String?) {
        Graph.api.postJson("/api/v1/chat.php", JSONObject().put("action", action).put("conversation_id", conversationId).toString(), token)
    }

    /**
     * Only the conversation id is sent. The request carries no target state, so the resulting pin
     * state comes from the server.
     */
    suspend fun togglePin(conversationId: Int, token: String?) = convAction("conv_pin", conversationId, token)
    suspend fun toggleMute(conversationId: Int, token: String?) = convAction("conv_mute", conversationId, token)
    suspend fun hideConversation(conversationId: Int, token: String?) = convAction("conv_hide", conversationId, token)

    // ─── 互动消息 ───

    data class InteractionsPage(val items: List<InteractionItem>, val unread: Int, val hasMore: Boolean)

    /**
     * This endpoint pages by page number rather than by cursor. group chooses which category of
     * interactions is listed.
     */
    suspend fun fetchInteractions(page: Int, group: String = "interaction", token: String?): InteractionsPage {
        val text = Graph.api.get("/api/v1/app-interactions.php?page=$page&group=$group", token)
        val json = JSONObject(text)
        val arr = json.optJSONArray("items") ?: JSONArray()
        val items = mutableListOf<InteractionItem>()
        for (i in 0 until arr.length()) {
            arr.optJSONObject(i)?.let { InteractionItem.parse(it) }?.let { items.add(it) }
        }
        // unread falls back to 0 and hasMore to false when the keys are absent.
        return InteractionsPage(items, json.optInt("unread"), json.optBoolean("has_more"))
    }

    /**
     * Only the group is posted, with no action field, and any failure is swallowed.
     */
    suspend fun markInteractionsRead(group: String = "interaction", token: String?) {
        runCatching {
            Graph.api.postJson(
                "/api/v1/app-interactions.php",
                JSONObject().put("group", group).toString(),
                token,
            )
        }
    }
}
