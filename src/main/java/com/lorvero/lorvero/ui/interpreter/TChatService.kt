/*
 * Wraps the app-tchat.php endpoint: each function builds a request against BASE, sends it through
 * Graph.api with the caller's token, and turns the JSON reply into the data classes declared here.
 * Text and media sends both go through parseSend, which throws TChatError unless success is true,
 * so callers get either a Message or an exception. GET calls add a millisecond _ts parameter so
 * that each URL differs. history pages backwards with a before_id cursor and reports a
 * conversation id, which callers can pass to the send functions.
 */
package com.lorvero.lorvero.ui.interpreter

import com.lorvero.lorvero.Graph
import com.lorvero.lorvero.core.str
import org.json.JSONArray
import org.json.JSONObject

// 口语翻译机 —— app-tchat.php
object TChatService {
    private const val BASE = "/api/v1/app-tchat.php"

    /**
     * Thrown with the server's message, or a fixed fallback text, whenever a reply lacks
     * success=true.
     */
    class TChatError(message: String) : Exception(message)

    data class Reply(val zh: String, val pt: String)
    /**
     * Every bucket defaults to 0 used of 0 limit, which is what usage returns when the reply has
     * no usage object.
     */
    data class Usage(val text: UsagePair = UsagePair(0, 0), val voice: UsagePair = UsagePair(0, 0), val image: UsagePair = UsagePair(0, 0), val file: UsagePair = UsagePair(0, 0))
    data class UsagePair(val used: Int, val limit: Int)
    /**
     * Built by parseSend (blank time label, hasMedia false) and by history (time label and replies
     * filled in); sending and localImage are only set by callers.
     */
    data class Message(
        val id: Int, val kind: String, val direction: String, val srcText: String, val dstText: String,
        val timeLabel: String, val hasMedia: Boolean, val fileName: String? = null, val mediaUrl: String? = null,
        val waveform: List<Int>? = null, val duration: Double? = null, val sending: Boolean = false,
        /** 所属会话 id;0=未知 */
        val conversationId: Int = 0,
        /** AI 回复建议(zh + pt);null=未生成 */
        val replies: List<Reply>? = null,
        /** 发送期本地图字节 */
        val localImage: ByteArray? = null
    )

    // 对话列表行
    data class ConvRow(val id: Int, val title: String, val timeLabel: String, val msgCount: Int, val pinned: Boolean = false)

    suspend fun access(token: String?): Boolean {
        /**
         * The _ts query parameter changes on every call, so repeated checks hit a distinct URL.
         */
        val res = Graph.api.get("$BASE?action=access&_ts=${System.currentTimeMillis()}", token)
        /**
         * A missing or non-boolean enabled field reads as false.
         */
        return JSONObject(res).optBoolean("enabled", false)
    }

    suspend fun usage(token: String?): Usage {
        val res = Graph.api.get("$BASE?action=usage&_ts=${System.currentTimeMillis()}", token)
        val u = JSONObject(res).optJSONObject("usage") ?: return Usage()
        // A missing bucket becomes 0/0, and a missing used or limit inside a present bucket
        // becomes 0 through optInt.
        fun p(k: String): UsagePair {
            val o = u.optJSONObject(k) ?: return UsagePair(0, 0)
            return UsagePair(o.optInt("used"), o.optInt("limit"))
        }
        return Usage(p("text"), p("voice"), p("image"), p("file"))
    }

    private fun parseReplies(arr: JSONArray?): List<Reply>? {
        // Null means no suggestions, so callers can tell it apart from a real list.
        if (arr == null || arr.length() == 0) return null
        // Entries that are not objects are dropped, and if all are dropped the result is null
        // rather than empty; for example, [1,2] gives null.
        return (0 until arr.length()).mapNotNull { i ->
            arr.optJSONObject(i)?.let { Reply(it.str("zh") ?: "", it.str("pt") ?: "") }
        }.ifEmpty { null }
    }

    private fun parseWave(arr: JSONArray?): List<Int>? {
        if (arr == null || arr.length() == 0) return null
        // Non-numeric entries become 0 through optInt, so the list length always matches the array
        // length.
        return (0 until arr.length()).map { arr.optInt(it) }
    }

    // 解析发送结果:返回气泡 + 翻译
    private fun parseSend(res: String): Message {
        val j = JSONObject(res)
        // success must be true; a missing field counts as failure.
        if (!j.optBoolean("success", false)) throw TChatError(j.str("message") ?: "翻译失败")
        // duration is null unless the key is present and not JSON null.
        return Message(
            id = j.optInt("message_id"), kind = j.str("kind") ?: "text", direction = j.str("direction") ?: "",
            srcText = j.str("src_text") ?: "", dstText = j.str("dst_text") ?: "", timeLabel = "",
            hasMedia = false, fileName = j.str("file_name"), mediaUrl = j.str("media_url"),
            waveform = parseWave(j.optJSONArray("waveform")),
            duration = if (j.has("duration") && !j.isNull("duration")) j.optDouble("duration") else null,
            conversationId = j.optInt("conversation_id")
        )
    }

    // AI 回复建议
    suspend fun replies(messageId: Int, token: String?): List<Reply> {
        val body = JSONObject().put("message_id", messageId).toString()
        val res = Graph.api.postJson("$BASE?action=replies", body, token)
        val j = JSONObject(res)
        if (!j.optBoolean("success", false)) throw TChatError(j.str("message") ?: "生成失败")
        // A success reply whose replies are missing, empty or all non-objects still throws.
        return parseReplies(j.optJSONArray("replies")) ?: throw TChatError("生成失败")
    }

    // 文字发送
    suspend fun sendText(text: String, conversationId: Int, newConversation: Boolean, token: String?): Message {
        // new_conversation is sent only when requested; otherwise the body carries just
        // conversation_id.
        val body = JSONObject().put("kind", "text").put("text", text).put("conversation_id", conversationId)
            .apply { if (newConversation) put("new_conversation", 1) }.toString()
        val res = Graph.api.postJson("$BASE?action=send", body, token)
        return parseSend(res)
    }

    // 媒体发送(multipart)
    suspend fun sendMedia(kind: String, bytes: ByteArray, filename: String, mime: String, conversationId: Int, newConversation: Boolean, token: String?): Message {
        // Multipart form fields are strings, so the id is formatted as text.
        val form = mutableMapOf("kind" to kind, "conversation_id" to "$conversationId")
        if (newConversation) form["new_conversation"] = "1"
        // The file goes in the part named media and is sent to the same send action as text.
        val res = Graph.api.postMedia("$BASE?action=send", bytes, form, "media", filename, mime, token)
        return parseSend(res)
    }

    // 对话列表
    suspend fun conversations(token: String?): List<ConvRow> {
        val res = Graph.api.get("$BASE?action=conversations&_ts=${System.currentTimeMillis()}", token)
        val arr = JSONObject(res).optJSONArray("conversations") ?: return emptyList()
        // Rows without a title get 新对话, and entries that are not objects are skipped.
        return (0 until arr.length()).mapNotNull { i ->
            arr.optJSONObject(i)?.let { ConvRow(it.optInt("id"), it.str("title") ?: "新对话", it.str("time_label") ?: "", it.optInt("msg_count"), it.optBoolean("pinned", false)) }
        }
    }

    // 对话配置;请求失败被忽略
    suspend fun convUpdate(conversationId: Int, op: String, title: String? = null, token: String?) {
        val body = JSONObject().put("conversation_id", conversationId).put("op", op)
            .apply { if (title != null) put("title", title) }.toString()
        // Any exception from the post is swallowed, and the reply body is never read.
        runCatching { Graph.api.postJson("$BASE?action=conv_update", body, token) }
    }

    // 历史:conversationId > 0 时只取该会话;beforeId 作为游标加载更早的消息。
    // 同时取回 conversation_id
    data class HistoryPage(val conversationId: Int, val messages: List<Message>)
    suspend fun history(beforeId: Int?, conversationId: Int, token: String?): HistoryPage {
        /**
         * Each page asks for 30 messages.
         */
        var url = "$BASE?action=history&limit=30&_ts=${System.currentTimeMillis()}"
        /**
         * With conversationId 0 or less, no conversation filter is sent, so the server picks the
         * conversation.
         */
        if (conversationId > 0) url += "&conversation_id=$conversationId"
        /**
         * Pass the oldest loaded id as beforeId to fetch older messages; null asks for the newest
         * page.
         */
        if (beforeId != null) url += "&before_id=$beforeId"
        val res = Graph.api.get(url, token)
        val j = JSONObject(res)
        /**
         * Read before messages so that a reply without a messages array still reports its
         * conversation id.
         */
        val convId = j.optInt("conversation_id")
        val arr = j.optJSONArray("messages") ?: return HistoryPage(convId, emptyList())
        /**
         * getJSONObject throws if an entry is not an object, so such an entry makes the whole call
         * fail.
         */
        val msgs = (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            Message(
                id = o.optInt("id"), kind = o.str("kind") ?: "text", direction = o.str("direction") ?: "",
                srcText = o.str("src_text") ?: "", dstText = o.str("dst_text") ?: "",
                timeLabel = o.str("time_label") ?: "", hasMedia = o.optBoolean("has_media", false),
                fileName = o.str("file_name"), mediaUrl = o.str("media_url"),
                waveform = parseWave(o.optJSONArray("waveform")),
                duration = if (o.has("duration") && !o.isNull("duration")) o.optDouble("duration") else null,
                replies = parseReplies(o.optJSONArray("replies"))
            )
        }
        /**
         * The per-message conversationId is not filled from the reply, so each Message keeps the
         * default 0.
         */
        return HistoryPage(convId, msgs)
    }

    // 拉媒体字节
    suspend fun fetchMedia(id: Int, token: String?): ByteArray =
        Graph.api.getBytes("$BASE?action=media&id=$id", token)
}
