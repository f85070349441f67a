/* Stub backend (see StubServer.kt): private chat (chat.php), interaction notices (app-interactions.php) and the pushes the server would send. */
package com.lorvero.stubs

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

class MessagesRoutes(private val s: StubServer) {
    class Member(val userId: Int) {
        var pinned = false; var muted = false; var hidden = false; var lastRead = 0
    }
    class Conversation(val id: Int, val type: String, val a: Member, val b: Member, val sourceType: String?, val sourceRef: String?) {
        fun member(uid: Int): Member? = if (a.userId == uid) a else if (b.userId == uid) b else null
        fun peerOf(uid: Int): Int = if (a.userId == uid) b.userId else a.userId
    }
    class Message(val id: Int, val conversationId: Int, val senderId: Int, val type: String, var content: String?,
                  var mediaUrl: String?, val mediaMeta: String?, var recalled: Boolean = false,
                  val createdAt: Long = System.currentTimeMillis())
    class Interaction(val id: Int, val userId: Int, val group: String, val type: String, val title: String,
                      val content: String?, val momentId: Int?, var read: Boolean = false,
                      val createdAt: Long = System.currentTimeMillis())
    /** A push the server hands to FCM for one device token: its data fields. */
    class Push(val token: String, val data: Map<String, String>)

    val conversations = ConcurrentHashMap<Int, Conversation>()
    val messages = CopyOnWriteArrayList<Message>()
    val interactions = CopyOnWriteArrayList<Interaction>()
    val pushes = CopyOnWriteArrayList<Push>()

    private fun time(ms: Long): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("America/Sao_Paulo") }.format(Date(ms))

    /** A notice for [userId] (likes, comments … recorded by other areas). */
    fun addInteraction(userId: Int, type: String, title: String, content: String? = null, momentId: Int? = null,
                       group: String = "interaction"): Interaction =
        Interaction(s.nextId(), userId, group, type, title, content, momentId).also { interactions += it }

    /** [actor]'s like, comment or reply on [owner]'s content, as a notice for the owner (none for one's own acts). */
    fun notify(actor: Int, owner: Int, type: String, what: String, content: String?, momentId: Int? = null) {
        if (actor != owner) addInteraction(owner, type, (s.auth.users[actor]?.nickname ?: "") + what, content, momentId)
    }

    private fun msgsOf(convId: Int) = messages.filter { it.conversationId == convId }.sortedBy { it.id }

    private fun unreadOf(c: Conversation, uid: Int): Int {
        val m = c.member(uid) ?: return 0
        return msgsOf(c.id).count { it.senderId != uid && it.id > m.lastRead && !it.recalled }
    }

    private fun messageJson(m: Message, viewer: Int): JSONObject = JSONObject().put("id", m.id)
        .put("conversation_id", m.conversationId).put("sender_id", m.senderId).put("type", m.type)
        .put("content", if (m.recalled) JSONObject.NULL else m.content ?: JSONObject.NULL)
        .put("media_url", if (m.recalled) JSONObject.NULL else m.mediaUrl ?: JSONObject.NULL)
        .put("media_meta", m.mediaMeta ?: JSONObject.NULL).put("is_recalled", if (m.recalled) 1 else 0)
        .put("created_at", time(m.createdAt)).put("sender_avatar", s.auth.users[m.senderId]?.avatar ?: JSONObject.NULL)
        .put("staff_name", JSONObject.NULL).put("outgoing", m.senderId == viewer)

    private fun conversationJson(c: Conversation, uid: Int): JSONObject {
        val me = c.member(uid)!!
        val last = msgsOf(c.id).lastOrNull()
        val peer = s.auth.users[c.peerOf(uid)]
        return JSONObject().put("id", c.id).put("type", c.type)
            .put("last_message_content", when {
                last == null -> JSONObject.NULL
                last.recalled -> if (last.senderId == uid) "你撤回了一条消息" else "对方撤回了一条消息"
                else -> last.content ?: JSONObject.NULL
            })
            .put("last_message_type", last?.let { if (it.recalled) "recalled" else it.type } ?: JSONObject.NULL)
            .put("last_message_at", last?.let { time(it.createdAt) } ?: JSONObject.NULL)
            .put("unread_count", unreadOf(c, uid)).put("is_pinned", if (me.pinned) 1 else 0).put("is_muted", if (me.muted) 1 else 0)
            .put("peer", JSONObject().put("kind", "user").put("id", c.peerOf(uid)).put("nickname", peer?.nickname ?: "")
                .put("avatar", peer?.avatar ?: JSONObject.NULL))
    }

    private fun conversationFor(r: Req, uid: Int): Conversation {
        val c = conversations[r.int("conversation_id")] ?: fail("会话不存在")
        c.member(uid) ?: fail("无权访问该会话")
        return c
    }

    /** What FCM would carry to each of [userId]'s devices. */
    private fun push(userId: Int, data: Map<String, String>) {
        s.auth.deviceTokens.filterValues { it == userId }.keys.forEach { pushes += Push(it, data) }
    }

    private fun pushMessage(event: String, m: Message, to: Int) {
        val j = messageJson(m, to)
        val data = j.keys().asSequence().associateWith { j.get(it).let { v -> if (v == JSONObject.NULL) "" else v.toString() } }
            .filterValues { it.isNotEmpty() }
        push(to, data + mapOf("event" to event, "type" to event, "message_id" to "${m.id}",
            "title" to (s.auth.users[m.senderId]?.nickname ?: ""), "body" to (m.content ?: "[图片]")))
    }

    fun register() {
        val path = "/api/v1/chat.php"
        s.route(path, "conversations") { r ->
            val uid = r.user()
            val limit = r.int("limit", 30)
            val offset = r.int("cursor", 0)
            val mine = conversations.values.filter { c -> c.member(uid)?.hidden == false && msgsOf(c.id).isNotEmpty() }
                .sortedWith(compareByDescending<Conversation> { it.member(uid)!!.pinned }
                    .thenByDescending { msgsOf(it.id).lastOrNull()?.id ?: 0 })
            val page = mine.drop(offset).take(limit)
            val more = offset + limit < mine.size
            ok("conversations" to jsonArray(page.map { conversationJson(it, uid) }),
                "next_cursor" to if (more) offset + limit else null, "has_more" to more)
        }
        s.route(path, "messages") { r ->
            val uid = r.user()
            val c = conversationFor(r, uid)
            val limit = r.int("limit", 30)
            val all = msgsOf(c.id)
            val cursor = r.param("cursor")?.toIntOrNull()
            val after = r.param("after")?.toIntOrNull()
            val (page, more) = when {
                after != null -> all.filter { it.id > after }.take(limit) to false
                else -> {
                    val older = if (cursor != null) all.filter { it.id < cursor } else all
                    older.takeLast(limit) to (older.size > limit)
                }
            }
            ok("messages" to jsonArray(page.map { messageJson(it, uid) }), "has_more" to more)
        }
        s.route(path, "send") { r ->
            val uid = r.user()
            val c = conversationFor(r, uid)
            val type = r.need("type")
            // 拉黑后双方无法互发消息。
            val peer = c.peerOf(uid)
            if (s.home.blocks[uid]?.contains(peer) == true) fail("你已拉黑对方，无法发送")
            if (s.home.blocks[peer]?.contains(uid) == true) fail("对方已拒收你的消息")
            val m = when (type) {
                "text", "product_card" -> Message(s.nextId(), c.id, uid, type, r.need("content"), null, null)
                "image" -> Message(s.nextId(), c.id, uid, type, null, r.need("media_url"), r.param("media_meta"))
                else -> fail("不支持的消息类型")
            }
            messages += m
            c.a.hidden = false; c.b.hidden = false
            c.member(uid)!!.lastRead = m.id
            pushMessage("chat_message", m, c.peerOf(uid))
            ok("message_id" to m.id)
        }
        s.route(path, "mark_read") { r ->
            val uid = r.user()
            val me = conversationFor(r, uid).member(uid)!!
            me.lastRead = maxOf(me.lastRead, r.int("last_message_id"))
            ok()
        }
        s.route(path, "recall") { r ->
            val uid = r.user()
            val m = messages.firstOrNull { it.id == r.int("message_id") } ?: fail("消息不存在")
            if (m.senderId != uid) fail("只能撤回自己的消息")
            if (System.currentTimeMillis() - m.createdAt > 120_000L) fail("超过2分钟的消息无法撤回")
            m.recalled = true
            pushMessage("chat_recall", m, conversations[m.conversationId]!!.peerOf(uid))
            ok()
        }
        s.route(path, "get_or_create") { r ->
            val uid = r.user()
            val peer = r.int("peer_id")
            if (peer == uid) fail("不能和自己聊天")
            if (s.auth.users[peer] == null) fail("用户不存在")
            val c = conversations.values.firstOrNull { it.member(uid) != null && it.member(peer) != null }
                ?: Conversation(s.nextId(), if (r.param("source_type") != null && s.auth.users[peer]?.merchantStatus == "approved") "merchant" else "private",
                    Member(uid), Member(peer), r.param("source_type"), r.param("source_ref"))
                    .also { conversations[it.id] = it }
            ok("conversation_id" to c.id, "conv_type" to c.type)
        }
        s.route(path, "conv_pin") { r -> val uid = r.user(); conversationFor(r, uid).member(uid)!!.apply { pinned = !pinned }; ok() }
        s.route(path, "conv_mute") { r -> val uid = r.user(); conversationFor(r, uid).member(uid)!!.apply { muted = !muted }; ok() }
        s.route(path, "conv_hide") { r -> val uid = r.user(); conversationFor(r, uid).member(uid)!!.apply { hidden = !hidden }; ok() }
        // The tab badge: unread messages of the visible, not muted conversations.
        s.route(path, "unread") { r ->
            val uid = r.user()
            ok("unread" to conversations.values.filter { c -> c.member(uid)?.let { !it.hidden && !it.muted } == true }
                .sumOf { unreadOf(it, uid) })
        }

        s.route("/api/v1/app-interactions.php") { r ->
            val uid = r.user()
            val group = r.param("group") ?: "interaction"
            val mine = interactions.filter { it.userId == uid && it.group == group }.sortedByDescending { it.id }
            if (r.method == "POST") { mine.forEach { it.read = true }; return@route ok() }
            val page = maxOf(1, r.int("page", 1))
            val size = 20
            ok("items" to jsonArray(mine.drop((page - 1) * size).take(size).map {
                JSONObject().put("id", it.id).put("type", it.type).put("title", it.title).put("content", it.content ?: JSONObject.NULL)
                    .put("moment_id", it.momentId ?: JSONObject.NULL).put("is_read", it.read).put("created_at", time(it.createdAt))
            }), "unread" to mine.count { !it.read }, "has_more" to (page * size < mine.size))
        }
    }
}
