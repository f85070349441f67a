/* Stub backend (see StubServer.kt): the learning area, app-learn.php — a small course catalogue it builds itself, progress, scoring of uploaded audio, favourites, comments, Q&A and group reviews. */
package com.lorvero.stubs

import java.io.ByteArrayOutputStream
import java.text.Normalizer
import java.time.LocalDate
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

class LearnRoutes(private val s: StubServer) {
    class Item(val id: Int, val kind: String, val promptPt: String, val glossZh: String, val ipa: String?, val tipZh: String?,
               val syllables: String?, val wordbank: JSONObject?, val audioKey: String, val hz: Double, val seconds: Double)
    class Unit(val id: Int, val courseId: Int, val code: String, val title: String, val groupZh: String?, val sceneTag: String?, val items: List<Item>)
    class Course(val id: Int, val code: String, val kind: String, val title: String, val subtitle: String, val level: Int, val units: MutableList<Unit> = mutableListOf())
    class Comment(val id: Int, val itemId: Int, val userId: Int, val parentId: Int?, val type: String, val content: String?,
                  val audioUrl: String?, val durationSec: Int?, val createdAt: String) { val likes = ConcurrentHashMap.newKeySet<Int>() }
    class Tutor(val id: Int, val userId: Int, val courseId: Int, val groupKey: String) { var finished = false; val transcript = JSONArray() }
    class Progress {
        val scores = ConcurrentHashMap<Int, MutableList<Int>>()
        val favs = ConcurrentHashMap.newKeySet<Int>()
        var strictness = "low"
        var survey: JSONObject? = null
        /** Takes scored per day. */
        val daily = ConcurrentHashMap<LocalDate, Int>()
        var xp = 0
        var lastUnitId = 0
        var lastPing = 0L
        var qaSession: Int? = null
        val qaMessages = JSONArray()
    }

    val courses = mutableListOf<Course>()
    private val items = ConcurrentHashMap<Int, Item>()
    private val unitOf = ConcurrentHashMap<Int, Unit>()
    private val progress = ConcurrentHashMap<Int, Progress>()
    private val comments = ConcurrentHashMap<Int, Comment>()
    private val tutors = ConcurrentHashMap<Int, Tutor>()
    private val messageAudio = ConcurrentHashMap<Int, String>()
    /** Reported defective items: (userId, itemId). */
    val defectReports = java.util.concurrent.CopyOnWriteArrayList<Pair<Int, Int>>()
    private val scenes = listOf("market" to "超市购物", "restaurant" to "餐厅点餐")

    private fun prog(uid: Int) = progress.getOrPut(uid) { Progress() }
    private fun threshold(tier: String) = when (tier) { "high" -> 80; "mid" -> 60; else -> 40 }

    init { buildCatalogue() }

    // ── catalogue ──
    private fun course(code: String, kind: String, title: String, subtitle: String, level: Int) =
        Course(s.nextId(), code, kind, title, subtitle, level).also { courses += it }

    private fun unit(c: Course, title: String, group: String?, scene: String?, prompts: List<Pair<String, String>>, ipa: (String) -> String? = { null }) {
        val uid = s.nextId()
        val list = prompts.mapIndexed { i, (pt, zh) ->
            val id = s.nextId()
            val words = pt.split(" ").filter { it.isNotEmpty() }
            val bank = if (c.kind == "scene" && words.size >= 3)
                JSONObject().put("tokens", JSONArray(words)).put("decoys", JSONArray(listOf("não", "muito"))) else null
            // Each item gets its own demo tone: the pitch tells items apart, longer prompts last longer.
            val item = Item(id, c.kind, pt, zh, ipa(pt), if (i == 0) "注意口型，跟着示范慢慢读" else null,
                if (' ' !in pt && pt.length > 3) pt.chunked(2).joinToString("·") else null, bank,
                "learn/$id.wav", 220.0 + (id % 40) * 15.0, min(2.0, 0.5 + pt.length * 0.06))
            s.files.stored[item.audioKey] = wav(item.hz, item.seconds)
            s.files.types[item.audioKey] = "audio/wav"
            items[id] = item
            item
        }
        val u = Unit(uid, c.id, "${c.code}-${c.units.size + 1}", title, group, scene, list)
        c.units += u
        list.forEach { unitOf[it.id] = u }
    }

    private fun buildCatalogue() {
        val names = listOf("á", "bê", "cê", "dê", "é", "efe", "gê", "agá", "i", "jota", "cá", "ele", "eme", "ene", "ó", "pê",
            "quê", "erre", "esse", "tê", "u", "vê", "dáblio", "xis", "ípsilon", "zê")
        val letters = course("letters", "letters", "字母 · 字母表", "26 个字母的读法", 1)
        unit(letters, "字母表 A–Z", "字母表", null, names.mapIndexed { i, n -> n to "字母 ${'A' + i}" })
        unit(letters, "鼻化元音", null, null, listOf("ã" to "鼻化 a", "õ" to "鼻化 o"))
        val phonics = course("phonics", "phonics", "拼读 · 音节", "辅音 + 元音拼读", 1)
        unit(phonics, "B 行", "辅音 + 元音", null, listOf("ba" to "ba", "be" to "be", "bi" to "bi", "bo" to "bo", "bu" to "bu", "ba be bi bo bu" to "整行"))
        unit(phonics, "M 行", "辅音 + 元音", null, listOf("ma" to "ma", "me" to "me", "mi" to "mi", "mo" to "mo", "mu" to "mu", "ma me mi mo mu" to "整行"))
        val numbers = course("numbers", "numbers", "数字 · 数字与时间", "数数、报时", 2)
        unit(numbers, "1–5", null, null, listOf("um" to "一", "dois" to "二", "três" to "三", "quatro" to "四", "cinco" to "五"))
        unit(numbers, "6–10", null, null, listOf("seis" to "六", "sete" to "七", "oito" to "八", "nove" to "九", "dez" to "十"))
        val words = course("words", "words", "词汇 · 高频词", "最常用的词", 2)
        unit(words, "基本词", "基础", null, listOf("sim" to "是", "não" to "不", "obrigado" to "谢谢", "olá" to "你好", "tchau" to "再见"))
        unit(words, "常用词", "基础", null, listOf("água" to "水", "casa" to "家", "comida" to "食物", "trabalho" to "工作"))
        val scene = course("scene", "scene", "场景 · 场景实战", "生活场景常用句", 3)
        unit(scene, "超市", null, "market", listOf("Quanto custa isso?" to "这个多少钱？", "Eu quero pagar com cartão." to "我想刷卡付款。",
            "Onde fica o caixa?" to "收银台在哪里？", "Obrigado, até logo." to "谢谢，再见。"))
        unit(scene, "餐厅", null, "restaurant", listOf("Uma mesa para dois, por favor." to "请给我们两个人的桌子。",
            "Eu quero a conta." to "我要买单。", "Está muito gostoso." to "很好吃。", "Sem gelo, por favor." to "请不要加冰。"))
    }

    /** A 16 kHz mono 16-bit WAV holding a sine tone. */
    private fun wav(hz: Double, seconds: Double): ByteArray {
        val n = (16000 * seconds).toInt()
        val pcm = ByteArray(n * 2)
        for (i in 0 until n) {
            val v = (sin(2 * PI * hz * i / 16000) * 8000).toInt()
            pcm[2 * i] = (v and 0xFF).toByte(); pcm[2 * i + 1] = ((v shr 8) and 0xFF).toByte()
        }
        return wavHeader(pcm.size) + pcm
    }

    private fun wavHeader(dataSize: Int): ByteArray {
        val b = ByteArrayOutputStream()
        fun i32(v: Int) { for (k in 0 until 4) b.write((v shr (8 * k)) and 0xFF) }
        fun i16(v: Int) { b.write(v and 0xFF); b.write((v shr 8) and 0xFF) }
        b.write("RIFF".toByteArray()); i32(36 + dataSize); b.write("WAVE".toByteArray())
        b.write("fmt ".toByteArray()); i32(16); i16(1); i16(1); i32(16000); i32(32000); i16(2); i16(16)
        b.write("data".toByteArray()); i32(dataSize)
        return b.toByteArray()
    }

    /** Samples of a 16-bit mono PCM WAV, normalised to -1..1, with its sample rate. */
    private fun samples(wav: ByteArray): Pair<DoubleArray, Int> {
        if (wav.size < 44 || String(wav, 0, 4) != "RIFF" || String(wav, 8, 4) != "WAVE") fail("音频格式不对")
        val rate = (wav[24].toInt() and 0xFF) or ((wav[25].toInt() and 0xFF) shl 8) or ((wav[26].toInt() and 0xFF) shl 16)
        val n = (wav.size - 44) / 2
        return DoubleArray(n) { i -> ((wav[44 + 2 * i].toInt() and 0xFF) or (wav[45 + 2 * i].toInt() shl 8)).toShort() / 32768.0 } to max(rate, 1)
    }

    /**
     * Compares the learner's recording with the item's demo: loudness (silence scores near zero),
     * length, and pitch by zero-crossing rate.
     */
    fun scoreAudio(item: Item, wavBytes: ByteArray): Int {
        val (x, rate) = samples(wavBytes)
        if (x.isEmpty()) return 0
        val rms = sqrt(x.sumOf { it * it } / x.size)
        if (rms < 0.01) return 5
        val (ref, refRate) = samples(s.files.stored[item.audioKey]!!)
        fun zcr(a: DoubleArray, r: Int) = (1 until a.size).count { (a[it - 1] < 0) != (a[it] < 0) } * r.toDouble() / a.size
        val d = x.size.toDouble() / rate
        val dr = ref.size.toDouble() / refRate
        val durScore = 100 * min(d, dr) / max(d, dr)
        val z = zcr(x, rate); val zr = zcr(ref, refRate)
        val pitchScore = 100 * (1 - abs(z - zr) / max(z, zr)).coerceIn(0.0, 1.0)
        return (0.3 * durScore + 0.7 * pitchScore).roundToInt().coerceIn(0, 100)
    }

    // ── JSON ──
    private fun best(p: Progress?, id: Int) = p?.scores?.get(id)?.maxOrNull() ?: 0
    private fun mastered(p: Progress?, id: Int) = p != null && best(p, id) >= threshold(p.strictness)

    private fun itemJson(it: Item, p: Progress?, distractors: Boolean = false): JSONObject = JSONObject().apply {
        put("id", it.id); put("kind", it.kind); put("prompt_pt", it.promptPt); put("gloss_zh", it.glossZh)
        put("tip_zh", it.tipZh ?: JSONObject.NULL); put("ipa", it.ipa ?: JSONObject.NULL); put("syllables", it.syllables ?: JSONObject.NULL)
        put("audio_url", s.files.urlOf(it.audioKey)); put("wordbank_zh", it.wordbank?.toString() ?: JSONObject.NULL)
        put("best_score", best(p, it.id)); put("mastered", if (mastered(p, it.id)) 1 else 0)
        put("practiced", if (p?.scores?.containsKey(it.id) == true) 1 else 0)
        put("comment_count", comments.values.count { c -> c.itemId == it.id })
        if (distractors) put("review_distractors", jsonArray(unitOf[it.id]!!.let { u -> courses.first { c -> c.id == u.courseId } }
            .units.flatMap { u -> u.items }.filter { o -> o.id != it.id }.shuffled().take(3).map { o -> itemJson(o, p) }))
    }

    private fun unitJson(u: Unit, p: Progress?, withItems: Boolean = true) = JSONObject().apply {
        put("id", u.id); put("code", u.code); put("title", u.title); put("subtitle", "${u.items.size} 个")
        put("group_zh", u.groupZh ?: JSONObject.NULL); put("scene_tag", u.sceneTag ?: JSONObject.NULL)
        if (withItems) put("items", jsonArray(u.items.map { itemJson(it, p) }))
    }

    private fun courseSummary(c: Course, p: Progress?): JSONObject {
        val all = c.units.flatMap { it.items }
        val done = all.count { mastered(p, it.id) }
        val status = when { done == all.size -> "completed"; p?.scores?.keys?.any { id -> all.any { it.id == id } } == true -> "in_progress"; else -> "not_started" }
        return JSONObject().put("id", c.id).put("code", c.code).put("kind", c.kind).put("title", c.title).put("subtitle", c.subtitle)
            .put("level", c.level).put("items_total", all.size).put("items_done", done)
            .put("stars", if (all.isEmpty()) 0 else done * 3 / all.size).put("status", status)
    }

    private fun strip(t: String) = Normalizer.normalize(t, Normalizer.Form.NFD).replace(Regex("\\p{Mn}+"), "").lowercase()

    fun register() {
        val path = "/api/v1/app-learn.php"
        s.route(path, "home") { r ->
            val uid = r.userId
            val p = uid?.let { prog(it) }
            val resume = p?.takeIf { it.lastUnitId != 0 }?.let { pp ->
                val u = courses.flatMap { it.units }.first { it.id == pp.lastUnitId }
                val c = courses.first { it.id == u.courseId }
                JSONObject().put("unit_id", u.id).put("unit_title", u.title).put("course_id", c.id).put("course_title", c.title)
                    .put("done", u.items.count { mastered(pp, it.id) }).put("total", u.items.size)
            }
            val today = LocalDate.now()
            var streak = 0
            while (p != null && p.daily.containsKey(today.minusDays(streak.toLong()))) streak++
            ok("needs_survey" to (p != null && p.survey == null), "survey" to p?.survey,
                "pronunciation_strictness" to (p?.strictness ?: "low"), "pronunciation_threshold" to threshold(p?.strictness ?: "low"),
                "scenes_catalog" to jsonArray(scenes.map { (t, n) -> JSONObject().put("tag", t).put("name", n) }),
                "courses" to jsonArray(courses.map { courseSummary(it, p) }),
                "stats" to JSONObject().put("streak", streak).put("mastered", items.keys.count { mastered(p, it) }).put("xp", p?.xp ?: 0)
                    .put("today_done", p?.daily?.get(today) ?: 0)
                    .put("total_days", p?.daily?.size ?: 0).put("favorites", p?.favs?.size ?: 0),
                "resume" to resume)
        }
        s.route(path, "course") { r ->
            val c = courses.firstOrNull { it.id == r.int("course_id") } ?: fail("课程不存在")
            val p = r.userId?.let { prog(it) }
            val scene = r.param("scene")
            ok("course" to JSONObject().put("id", c.id).put("kind", c.kind).put("title", c.title).put("subtitle", c.subtitle),
                "units" to jsonArray(c.units.filter { scene.isNullOrEmpty() || it.sceneTag == scene }.map { unitJson(it, p) }))
        }
        s.route(path, "unit") { r ->
            val u = courses.flatMap { it.units }.firstOrNull { it.id == r.int("unit_id") } ?: fail("小节不存在")
            val p = r.userId?.let { prog(it) }
            // Review pool: items of this course's other units that the learner has practised.
            val pool = courses.first { it.id == u.courseId }.units.filter { it.id != u.id }.flatMap { it.items }
                .filter { p?.scores?.containsKey(it.id) == true }
            ok("unit" to unitJson(u, p, withItems = false), "items" to jsonArray(u.items.map { itemJson(it, p) }),
                "review_pool" to jsonArray(pool.map { itemJson(it, p, distractors = true) }))
        }
        s.route(path, "score") { r ->
            val uid = r.user()
            val item = items[r.int("item_id")] ?: fail("条目不存在")
            val audio = runCatching { Base64.getDecoder().decode(r.need("audio")) }.getOrElse { fail("音频格式不对") }
            val score = scoreAudio(item, audio)
            val p = prog(uid)
            val th = threshold(p.strictness)
            p.scores.getOrPut(item.id) { java.util.Collections.synchronizedList(mutableListOf()) } += score
            p.daily.merge(LocalDate.now(), 1, Int::plus)
            p.xp += score / 10
            p.lastUnitId = unitOf[item.id]!!.id
            val pass = score >= th
            ok("score" to score, "stars" to when { score >= 90 -> 3; score >= 75 -> 2; pass -> 1; else -> 0 },
                "best_score" to best(p, item.id), "mastered" to if (mastered(p, item.id)) 1 else 0,
                "transcript" to if (pass) item.promptPt else "", "ok" to pass,
                "feedback" to if (pass) "发音不错，继续保持" else "再慢一点，跟着示范读")
        }
        s.route(path, "item_defect") { r ->
            val uid = r.user()
            val item = items[r.int("item_id")] ?: fail("条目不存在")
            defectReports += uid to item.id
            ok()
        }
        s.route(path, "session_ping") { r -> prog(r.user()).lastPing = System.currentTimeMillis(); ok() }
        s.route(path, "defects") { r ->
            val p = prog(r.user())
            val th = threshold(p.strictness)
            // Weak spots: at least two takes and the last two both under the pass mark.
            val weak = p.scores.entries.filter { (_, l) -> synchronized(l) { l.size >= 2 && l.takeLast(2).all { it < th } } }
            ok("items" to jsonArray(weak.map { (id, l) ->
                val u = unitOf[id]!!
                itemJson(items[id]!!, p).put("unit_id", u.id).put("unit_title", u.title)
                    .put("avg_score", synchronized(l) { l.average().roundToInt() }).put("n_count", l.size)
            }))
        }
        s.route(path, "strictness_get") { r ->
            val p = prog(r.user())
            ok("pronunciation_strictness" to p.strictness, "pronunciation_threshold" to threshold(p.strictness))
        }
        s.route(path, "strictness_set") { r ->
            val p = prog(r.user())
            val tier = r.need("pronunciation_strictness").takeIf { it in listOf("high", "mid", "low") } ?: fail("无效的标准")
            p.strictness = tier
            ok("pronunciation_threshold" to threshold(tier))
        }
        s.route(path, "survey_submit") { r ->
            val p = prog(r.user())
            val level = r.need("level_start").takeIf { it in listOf("letters", "phonics", "words", "scene") } ?: fail("请选择起点")
            val goal = r.int("daily_goal_min").takeIf { it in listOf(5, 15, 30) } ?: fail("请选择每天学习时长")
            val picked = r.json.optJSONArray("scenes") ?: JSONArray()
            val tags = (0 until picked.length()).map { picked.getString(it) }
            if (tags.any { t -> scenes.none { it.first == t } }) fail("场景不存在")
            p.survey = JSONObject().put("level_start", level).put("scenes", JSONArray(tags)).put("daily_goal_min", goal)
                .put("months_in_brazil", r.int("months_in_brazil"))
            ok()
        }
        s.route(path, "wordbank_explain") { r ->
            r.user()
            val item = items[r.int("item_id")] ?: fail("条目不存在")
            val want = item.wordbank?.optJSONArray("tokens")?.let { a -> (0 until a.length()).map { a.getString(it) } } ?: fail("这题没有词块")
            val got = r.json.optJSONArray("attempt")?.let { a -> (0 until a.length()).map { a.getString(it) } } ?: emptyList()
            val firstWrong = want.indices.firstOrNull { it >= got.size || got[it] != want[it] }
            val text = when {
                firstWrong == null && got.size == want.size -> "顺序完全正确。"
                firstWrong == null -> "多放了词：${got.drop(want.size).joinToString(" ")}。"
                firstWrong >= got.size -> "还少了词，第 ${firstWrong + 1} 个词应是「${want[firstWrong]}」。"
                else -> "第 ${firstWrong + 1} 个词应是「${want[firstWrong]}」，你放的是「${got[firstWrong]}」。"
            }
            ok("explanation" to "$text 正确的句子是：${want.joinToString(" ")}（${item.glossZh}）")
        }
        s.route(path, "search") { r ->
            val q = strip(r.str("q").trim())
            val p = r.userId?.let { prog(it) }
            val hits = if (q.isEmpty()) emptyList() else courses.flatMap { c -> c.units.flatMap { u -> u.items.map { Triple(c, u, it) } } }
                .filter { (_, _, it) -> strip(it.promptPt).contains(q) || it.glossZh.contains(q) }
            ok("results" to jsonArray(hits.map { (c, u, it) ->
                JSONObject().put("course_id", c.id).put("course_kind", c.kind).put("course_title", c.title)
                    .put("unit_title", u.title).put("group_zh", u.groupZh ?: "").put("item", itemJson(it, p))
            }))
        }
        s.route(path, "fav_ids") { r -> ok("ids" to jsonArray(prog(r.user()).favs.sorted())) }
        s.route(path, "fav_toggle") { r ->
            val p = prog(r.user())
            val id = items[r.int("item_id")]?.id ?: fail("条目不存在")
            val now = if (p.favs.remove(id)) false else p.favs.add(id)
            ok("favorited" to now)
        }
        s.route(path, "fav_list") { r ->
            val p = prog(r.user())
            ok("courses" to jsonArray(courses.mapNotNull { c ->
                val units = c.units.filter { u -> u.items.any { it.id in p.favs } }
                if (units.isEmpty()) null else JSONObject().put("id", c.id).put("kind", c.kind).put("title", c.title)
                    .put("units", jsonArray(units.map { u -> unitJson(u, p).put("items", jsonArray(u.items.filter { it.id in p.favs }.map { itemJson(it, p) })) }))
            }))
        }
        s.route(path, "item_comments") { r ->
            val me = r.userId
            val list = comments.values.filter { it.itemId == r.int("item_id") }.sortedBy { it.id }
            // Replies come flat, right after the comment they answer.
            val ordered = list.filter { it.parentId == null }.flatMap { top -> listOf(top) + list.filter { it.parentId == top.id } }
            ok("comments" to jsonArray(ordered.map { c ->
                val u = s.auth.users[c.userId]
                JSONObject().put("id", c.id).put("user_id", c.userId).put("parent_id", c.parentId ?: JSONObject.NULL)
                    .put("nickname", u?.nickname ?: "").put("avatar_url", u?.avatar ?: JSONObject.NULL)
                    .put("reply_nickname", c.parentId?.let { pid -> comments[pid]?.let { s.auth.users[it.userId]?.nickname } } ?: JSONObject.NULL)
                    .put("type", c.type).put("content", c.content ?: JSONObject.NULL).put("audio_url", c.audioUrl ?: JSONObject.NULL)
                    .put("duration_sec", c.durationSec ?: JSONObject.NULL).put("like_count", c.likes.size)
                    .put("is_liked", me != null && me in c.likes).put("created_at", c.createdAt)
            }))
        }
        s.route(path, "item_comment_post") { r ->
            val uid = r.user()
            val itemId = items[r.int("item_id")]?.id ?: fail("条目不存在")
            val parent = r.param("parent_id")?.toIntOrNull()?.let { comments[it] ?: fail("回复的留言不存在") }
            val c = when (r.str("type").ifEmpty { "text" }) {
                "text" -> Comment(s.nextId(), itemId, uid, parent?.id, "text", r.need("content").trim().ifEmpty { fail("内容不能为空") }, null, null, LocalDate.now().toString())
                "audio" -> {
                    val key = r.need("oss_key")
                    if (s.files.stored[key] == null) fail("录音未上传")
                    Comment(s.nextId(), itemId, uid, parent?.id, "audio", null, s.files.urlOf(key), r.int("duration_sec", 1), LocalDate.now().toString())
                }
                else -> fail("不支持的类型")
            }
            comments[c.id] = c
            parent?.let { s.messages.notify(uid, it.userId, "reply", "回复了你的留言", c.content) }
            ok("comment_id" to c.id, "status" to "active")
        }
        s.route(path, "item_comment_like") { r ->
            val uid = r.user()
            val c = comments[r.int("comment_id")] ?: fail("留言不存在")
            val liked = if (c.likes.remove(uid)) false else c.likes.add(uid)
            if (liked) s.messages.notify(uid, c.userId, "like", "赞了你的留言", c.content)
            ok("liked" to liked, "count" to c.likes.size)
        }
        s.route(path, "item_comment_delete") { r ->
            val uid = r.user()
            val c = comments[r.int("comment_id")] ?: fail("留言不存在")
            if (c.userId != uid) fail("只能删除自己的留言")
            comments.values.removeIf { it.id == c.id || it.parentId == c.id }
            ok()
        }
        s.route(path, "qa_resume") { r ->
            val p = prog(r.user())
            ok("session" to p.qaSession?.let { JSONObject().put("id", it).put("messages", p.qaMessages) })
        }
        s.route(path, "qa_turn") { r ->
            val uid = r.user()
            val p = prog(uid)
            val explainItem = r.param("item_id")?.toIntOrNull()?.let { items[it] ?: fail("条目不存在") }
            val (question, answer) = when {
                explainItem != null -> {
                    val it = explainItem
                    val brief = "「${it.promptPt}」的意思是「${it.glossZh}」。"
                    (if (r.str("explain_mode") == "detailed") "详细解释一下" else "简短解释一下") to
                        if (r.str("explain_mode") == "detailed")
                            brief + (it.ipa?.let { i -> " 读音 /$i/。" } ?: "") + (it.tipZh?.let { t -> " 提示：$t" } ?: "") + " 多听示范，按住跟读几遍。"
                        else brief
                }
                r.param("audio") != null -> {
                    val bytes = runCatching { Base64.getDecoder().decode(r.str("audio")) }.getOrElse { fail("语音格式不对") }
                    if (bytes.isEmpty()) fail("语音是空的")
                    "(语音)" to "收到你的语音问题（${bytes.size / 1024 + 1} KB）。可以先试着用文字说说想问哪个词，我来解释。"
                }
                else -> {
                    val text = r.need("text").trim()
                    val hit = items.values.sortedByDescending { it.promptPt.length }.firstOrNull { strip(text).contains(strip(it.promptPt)) && it.promptPt.length > 1 }
                    text to (hit?.let { "「${it.promptPt}」的意思是「${it.glossZh}」。" + (it.tipZh ?: "") }
                        ?: "这个问题涉及的词我们课里还没有。你可以换个说法，或者直接输入葡语单词。")
                }
            }
            val sid = p.qaSession ?: s.nextId().also { p.qaSession = it }
            p.qaMessages.put(JSONObject().put("id", s.nextId()).put("role", "user").put("content", question))
            val mid = s.nextId()
            p.qaMessages.put(JSONObject().put("id", mid).put("role", "assistant").put("content", answer))
            ok("session_id" to sid, "message_id" to mid, "reply" to answer)
        }
        s.route(path, "tutor_message_audio") { r ->
            val p = prog(r.user())
            val mid = r.int("message_id")
            val msg = (0 until p.qaMessages.length()).map { p.qaMessages.getJSONObject(it) }.firstOrNull { it.getInt("id") == mid && it.getString("role") == "assistant" }
                ?: fail("消息不存在")
            val key = messageAudio.getOrPut(mid) {
                "learn/tutor-$mid.wav".also { k ->
                    s.files.stored[k] = wav(300.0, min(3.0, 0.5 + msg.getString("content").length * 0.05)); s.files.types[k] = "audio/wav"
                }
            }
            ok("audio_url" to s.files.urlOf(key))
        }
        s.route(path, "group_tutor_start") { r ->
            val uid = r.user()
            val p = prog(uid)
            val resumeId = r.param("resume_session_id")?.toIntOrNull()
            val t: Tutor
            if (resumeId != null) {
                t = tutors[resumeId]?.takeIf { it.userId == uid && !it.finished } ?: fail("这次复习已经结束")
            } else {
                val c = courses.firstOrNull { it.id == r.int("course_id") } ?: fail("课程不存在")
                val key = r.need("group_key")
                val units = c.units.filter { if (key.startsWith("u")) "u${it.id}" == key else it.groupZh == key }
                if (units.isEmpty()) fail("分组不存在")
                val all = units.flatMap { it.items }
                val done = all.count { mastered(p, it.id) }
                if (done < all.size) return@route ok("unlocked" to false, "items_done" to done, "items_total" to all.size,
                    "message" to "先把这组的 ${all.size} 个音都练到过关（已过关 $done 个），再来和 AI 老师复习。",
                    "session_id" to 0, "goal" to "", "suggested_minutes" to 0, "resumable_session_id" to null)
                val open = tutors.values.firstOrNull { it.userId == uid && it.courseId == c.id && it.groupKey == key && !it.finished }
                if (open != null && !r.bool("force_new")) return@route ok("unlocked" to true, "items_done" to done, "items_total" to all.size,
                    "session_id" to 0, "goal" to "", "suggested_minutes" to 5, "resumable_session_id" to open.id)
                open?.finished = true
                t = Tutor(s.nextId(), uid, c.id, key).also { tutors[it.id] = it }
            }
            val c = courses.first { it.id == t.courseId }
            val all = c.units.filter { if (t.groupKey.startsWith("u")) "u${it.id}" == t.groupKey else it.groupZh == t.groupKey }.flatMap { it.items }
            ok("unlocked" to true, "items_done" to all.count { mastered(p, it.id) }, "items_total" to all.size, "session_id" to t.id,
                "goal" to "复习：" + all.joinToString("、") { it.promptPt }, "token" to "ek_" + UUID.randomUUID().toString().replace("-", ""),
                "model" to "realtime", "voice" to "alloy", "suggested_minutes" to 5, "resumable_session_id" to null)
        }
        s.route(path, "tutor_realtime_end") { r ->
            val uid = r.user()
            val t = tutors[r.int("session_id")]?.takeIf { it.userId == uid } ?: fail("会话不存在")
            r.json.optJSONArray("transcript")?.let { a -> for (i in 0 until a.length()) t.transcript.put(a.get(i)) }
            if (r.bool("complete")) t.finished = true
            ok()
        }
    }
}
