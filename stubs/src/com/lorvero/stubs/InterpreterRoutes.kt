/* Stub backend (see StubServer.kt): the live interpreter's sessions (app-interpreter.php) and the translation chat (app-tchat.php). The AI translator and voice can't be had: translations come from a small phrase table, speech is a generated tone. */
package com.lorvero.stubs

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.PI
import kotlin.math.sin

class InterpreterRoutes(private val s: StubServer) {
    class Turn(var dir: String, var original: String, var translated: String, var ann: JSONObject? = null)
    class Session(val id: Int, val userId: Int, val scene: String, val modelTier: String) {
        val turns = ConcurrentHashMap<Int, Turn>()
        /** Notes that came before their turn (seq → note), joined when the turn arrives. */
        val notes = ConcurrentHashMap<Int, JSONObject>()
        var title = ""; var pinned = false; var deleted = false; var ended = false
        val created = System.currentTimeMillis()
    }
    class Conv(val id: Int, val userId: Int) {
        var title = "新对话"; var pinned = false; var deleted = false; var updated = System.currentTimeMillis()
    }
    class Msg(val id: Int, val convId: Int, val userId: Int, val kind: String, val direction: String, val src: String,
              val dst: String, val fileName: String?, val media: ByteArray?, val mediaType: String?) {
        var replies: JSONArray? = null
        val created = System.currentTimeMillis()
        /** Signs the media URL handed out, which loads without a token as an image loader does. */
        val sig = UUID.randomUUID().toString()
    }

    /** Whether the account may use each feature (tests switch these off). */
    @Volatile var interpreterEnabled = true
    @Volatile var tchatEnabled = true
    val sessions = ConcurrentHashMap<Int, Session>()
    val convs = ConcurrentHashMap<Int, Conv>()
    val msgs = CopyOnWriteArrayList<Msg>()
    /** Texts spoken by the tts action, in order. */
    val spoken = CopyOnWriteArrayList<String>()
    private val limits = mapOf("text" to 200, "voice" to 50, "image" to 50, "file" to 20)

    private val scenes = mapOf("general" to "日常沟通", "shop" to "店铺买卖 · 砍价", "rent" to "租房 · 房东", "health" to "看病 · 药房",
        "docs" to "证件 · 政务", "work" to "招工 · 员工", "ecommerce" to "电商 · 网店")

    /** The stand-in translator's phrase table (zh ↔ pt). */
    private val phrases = listOf("你好" to "Olá", "谢谢" to "Obrigado", "多少钱" to "Quanto custa", "再见" to "Tchau",
        "是" to "Sim", "不" to "Não", "请" to "Por favor", "对不起" to "Desculpe", "早上好" to "Bom dia", "水" to "água")

    private fun hasChinese(t: String) = t.any { it in '\u4e00'..'\u9fff' }

    /** zh → pt or pt → zh by the phrase table; words it doesn't know stay as they are, marked with the target language. */
    fun translate(text: String): Pair<String, String> {
        if (hasChinese(text)) {
            var out = text
            phrases.sortedByDescending { it.first.length }.forEach { (zh, pt) -> out = out.replace(zh, "$pt ") }
            return "zh2pt" to (if (out == text) "[pt] $text" else out.trim())
        }
        var out = text
        phrases.forEach { (zh, pt) -> out = out.replace(Regex("\\b${Regex.escape(pt)}\\b", RegexOption.IGNORE_CASE), zh) }
        return "pt2zh" to (if (out == text) "[中] $text" else out)
    }

    private fun label(ms: Long) = SimpleDateFormat("MM-dd HH:mm", Locale.US).format(Date(ms))

    /** A WAV tone, longer for longer text: what stands in for synthesized speech. */
    fun tone(text: String): ByteArray {
        val rate = 16000
        val n = rate * (300 + 80 * text.length.coerceAtMost(40)) / 1000
        val pcm = ByteBuffer.allocate(n * 2).order(ByteOrder.LITTLE_ENDIAN)
        for (i in 0 until n) pcm.putShort((sin(2 * PI * 440 * i / rate) * 8000).toInt().toShort())
        val b = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
        b.put("RIFF".toByteArray()).putInt(36 + n * 2).put("WAVE".toByteArray()).put("fmt ".toByteArray()).putInt(16)
            .putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(n * 2)
        return ByteArrayOutputStream().apply { write(b.array()); write(pcm.array()) }.toByteArray()
    }

    private fun session(r: Req, uid: Int): Session =
        sessions[r.int("session_id")]?.takeIf { it.userId == uid && !it.deleted } ?: fail("会话不存在")

    private fun conv(id: Int, uid: Int): Conv? = convs[id]?.takeIf { it.userId == uid && !it.deleted }

    private fun msgJson(m: Msg): JSONObject = JSONObject().put("id", m.id).put("message_id", m.id).put("kind", m.kind)
        .put("direction", m.direction).put("src_text", m.src).put("dst_text", m.dst).put("time_label", label(m.created))
        .put("has_media", m.media != null).put("file_name", m.fileName ?: JSONObject.NULL)
        .put("media_url", if (m.media != null) "${s.baseUrl}/api/v1/app-tchat.php?action=media&id=${m.id}&sig=${m.sig}" else JSONObject.NULL)
        .put("conversation_id", m.convId).apply {
            if (m.kind == "voice" && m.media != null) {
                // Waveform: the mean byte size of 20 slices; duration at the recorder's 64 kbit/s.
                val slice = maxOf(1, m.media.size / 20)
                put("waveform", JSONArray((0 until 20).map { i -> m.media.drop(i * slice).take(slice).map { b -> kotlin.math.abs(b.toInt()) }.average().let { if (it.isNaN()) 0 else it.toInt() } }))
                put("duration", m.media.size / 8000.0)
            }
            put("replies", m.replies ?: JSONObject.NULL)
        }

    private fun used(uid: Int, kind: String) = msgs.count { it.userId == uid && it.kind == kind }

    fun register() {
        val ip = "/api/v1/app-interpreter.php"
        s.route(ip, "access") { r -> r.user(); ok("enabled" to interpreterEnabled, "full_model" to false) }
        s.route(ip, "tts") { r ->
            r.user()
            spoken += r.need("text")
            Reply(200, tone(r.need("text")), mapOf("Content-Type" to "audio/wav"))
        }
        s.route(ip, "session_start") { r ->
            val uid = r.user()
            if (!interpreterEnabled) fail("对话翻译暂未开通")
            val scene = r.need("scene")
            if (scene !in scenes) fail("未知场景")
            val resumed = sessions[r.int("resume_session_id")]?.takeIf { it.userId == uid && !it.deleted }
            val sess = resumed ?: Session(s.nextId(), uid, scene, r.str("model_tier")).also { sessions[it.id] = it }
            sess.ended = false
            ok("session_id" to sess.id, "token" to "ek_${UUID.randomUUID()}", "model" to "gpt-realtime-mini",
                "prompt_zh_pt" to "把中文翻译成巴西葡萄牙语（场景：${scenes[scene]}）", "prompt_pt_zh" to "把巴西葡萄牙语翻译成中文（场景：${scenes[scene]}）")
        }
        s.route(ip, "annotate") { r ->
            val uid = r.user(); session(r, uid)
            val text = r.need("text")
            // Stand-in for the context notes: a question is flagged, with replies to it.
            val question = text.trim().endsWith("?")
            ok("flag" to question, "tone" to if (question) "询问" else "平常", "sub" to if (question) "对方在等你回答" else "",
                "replies" to jsonArray(if (question) listOf("Sim", "Não", "") else emptyList()))
        }
        s.route(ip, "turn_append") { r ->
            val uid = r.user(); val sess = session(r, uid)
            synchronized(sess) {
                sess.turns[r.int("seq")] = Turn(r.str("dir"), r.str("original"), r.str("translated"),
                    sess.turns[r.int("seq")]?.ann ?: sess.notes.remove(r.int("seq")))
            }
            ok()
        }
        s.route(ip, "turn_ann") { r ->
            val uid = r.user(); val sess = session(r, uid)
            val ann = r.json.optJSONObject("ann")
            // A note may come before its turn: it is kept until turn_append brings the turn.
            synchronized(sess) {
                val turn = sess.turns[r.int("seq")]
                if (turn != null) turn.ann = ann else if (ann != null) sess.notes[r.int("seq")] = ann
            }
            ok()
        }
        s.route(ip, "session_end") { r ->
            val uid = r.user(); val sess = session(r, uid)
            val t = r.json.optJSONArray("transcript") ?: JSONArray()
            // The transcript fills in turns that were never appended one by one.
            for (i in 0 until t.length()) {
                val o = t.getJSONObject(i)
                sess.turns.putIfAbsent(i + 1, Turn(o.optString("dir"), o.optString("original"), o.optString("translated"), o.optJSONObject("ann")))
            }
            sess.ended = true
            ok()
        }
        s.route(ip, "session_update") { r ->
            val uid = r.user(); val sess = session(r, uid)
            when (r.need("op")) {
                "rename" -> sess.title = r.str("title").trim()
                "delete" -> sess.deleted = true
                "pin" -> sess.pinned = true
                "unpin" -> sess.pinned = false
                else -> fail("未知操作")
            }
            ok()
        }
        s.route(ip, "history") { r ->
            val uid = r.user()
            val list = sessions.values.filter { it.userId == uid && !it.deleted && it.turns.isNotEmpty() }
                .sortedWith(compareByDescending<Session> { it.pinned }.thenByDescending { it.id })
            ok("sessions" to jsonArray(list.map { x ->
                JSONObject().put("id", x.id).put("scene_title", scenes[x.scene]).put("turns", x.turns.size)
                    .put("preview", x.turns.toSortedMap().values.first().original).put("title", x.title)
                    .put("pinned", x.pinned).put("time_label", label(x.created))
            }))
        }
        s.route(ip, "session_detail") { r ->
            val uid = r.user(); val sess = session(r, uid)
            ok("turns" to jsonArray(sess.turns.toSortedMap().values.map { t ->
                JSONObject().put("direction", t.dir).put("original", t.original).put("translated", t.translated)
                    .put("ann_flag", if (t.ann?.optBoolean("flag") == true) 1 else 0).put("ann_tone", t.ann?.optString("tone") ?: "")
                    .put("ann_sub", t.ann?.optString("sub") ?: "").put("ann_replies", t.ann?.optJSONArray("replies") ?: JSONArray())
            }))
        }

        val tc = "/api/v1/app-tchat.php"
        s.route(tc, "access") { r -> ok("enabled" to (tchatEnabled && r.userId != null)) }
        s.route(tc, "usage") { r ->
            val uid = r.user()
            ok("usage" to JSONObject().apply { limits.forEach { (k, lim) -> put(k, JSONObject().put("used", used(uid, k)).put("limit", lim)) } })
        }
        s.route(tc, "send") { r ->
            val uid = r.user()
            val kind = r.need("kind")
            val limit = limits[kind] ?: fail("不支持的类型")
            if (used(uid, kind) >= limit) fail("今日额度已用完")
            val c = conv(r.int("conversation_id"), uid)?.takeIf { !r.bool("new_conversation") }
                ?: Conv(s.nextId(), uid).also { convs[it.id] = it }
            val m = if (kind == "text") {
                val text = r.need("text").trim()
                val (dir, dst) = translate(text)
                Msg(s.nextId(), c.id, uid, kind, dir, text, dst, null, null, null)
            } else {
                val f = r.file("media") ?: fail("缺少文件")
                if (f.bytes.isEmpty()) fail("文件为空")
                val (src, dst) = when (kind) { "voice" -> "[语音]" to "[voz]"; "image" -> "[图片]" to "[imagem]"; else -> "[文件] ${f.fileName}" to "[arquivo] ${f.fileName}" }
                Msg(s.nextId(), c.id, uid, kind, "zh2pt", src, dst, f.fileName, f.bytes, f.contentType)
            }
            msgs += m
            if (c.title == "新对话") c.title = m.src.take(12)
            c.updated = System.currentTimeMillis()
            ok(*msgJson(m).let { j -> j.keys().asSequence().map { it to j.get(it) }.toList().toTypedArray() })
        }
        s.route(tc, "replies") { r ->
            val uid = r.user()
            val m = msgs.firstOrNull { it.id == r.int("message_id") && it.userId == uid } ?: fail("消息不存在")
            // Stand-in suggestions: an acknowledgement and a request to repeat, in both languages.
            val list = JSONArray().put(JSONObject().put("zh", "好的，明白了").put("pt", "Tudo bem, entendi"))
                .put(JSONObject().put("zh", "请再说一遍").put("pt", "Pode repetir, por favor?"))
            m.replies = list
            ok("replies" to list)
        }
        s.route(tc, "conversations") { r ->
            val uid = r.user()
            val list = convs.values.filter { it.userId == uid && !it.deleted }
                .sortedWith(compareByDescending<Conv> { it.pinned }.thenByDescending { it.updated }.thenByDescending { it.id })
            ok("conversations" to jsonArray(list.map { c ->
                JSONObject().put("id", c.id).put("title", c.title).put("time_label", label(c.updated))
                    .put("msg_count", msgs.count { it.convId == c.id }).put("pinned", c.pinned)
            }))
        }
        s.route(tc, "conv_update") { r ->
            val uid = r.user()
            val c = conv(r.int("conversation_id"), uid) ?: fail("对话不存在")
            when (r.need("op")) {
                "rename" -> c.title = r.str("title").trim().ifEmpty { c.title }
                "delete" -> c.deleted = true
                "pin" -> c.pinned = true
                "unpin" -> c.pinned = false
                else -> fail("未知操作")
            }
            ok()
        }
        s.route(tc, "history") { r ->
            val uid = r.user()
            val limit = r.int("limit", 30)
            // Without a conversation id: the most recently used one.
            val c = conv(r.int("conversation_id"), uid)
                ?: convs.values.filter { it.userId == uid && !it.deleted }.maxByOrNull { it.updated }
                ?: return@route ok("conversation_id" to 0, "messages" to JSONArray())
            val before = r.param("before_id")?.toIntOrNull() ?: Int.MAX_VALUE
            val page = msgs.filter { it.convId == c.id && it.id < before }.sortedByDescending { it.id }.take(limit)
            ok("conversation_id" to c.id, "messages" to jsonArray(page.map { msgJson(it) }))
        }
        s.route(tc, "media") { r ->
            // With the signature of the handed-out URL no token is needed; without it, the owner's token.
            val sig = r.param("sig")
            val uid = if (sig == null) r.user() else null
            val m = msgs.firstOrNull { it.id == r.int("id") && (it.userId == uid || it.sig == sig) && it.media != null } ?: fail("文件不存在", 404)
            Reply(200, m.media!!, mapOf("Content-Type" to (m.mediaType ?: "application/octet-stream")))
        }
    }
}
