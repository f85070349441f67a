/* Stub backend (see StubServer.kt): app-forex.php — rates, conversions and history from its own table, talk posts, comments, alerts. */
package com.lorvero.stubs

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.sin
import org.json.JSONObject

class ForexRoutes(private val s: StubServer) {
    private class Cur(val code: String, val nameZh: String, val namePt: String, val symbol: String, val flag: String,
                      val hot: Boolean, val perUsd: Double)

    /** Units of each currency per US dollar today. */
    private val table = listOf(
        Cur("USD", "美元", "Dólar americano", "$", "🇺🇸", true, 1.0),
        Cur("BRL", "巴西雷亚尔", "Real", "R$", "🇧🇷", true, 5.0),
        Cur("CNY", "人民币", "Yuan", "¥", "🇨🇳", true, 7.2),
        Cur("EUR", "欧元", "Euro", "€", "🇪🇺", true, 0.92),
        Cur("JPY", "日元", "Iene", "¥", "🇯🇵", false, 150.0),
        Cur("HKD", "港币", "Dólar de Hong Kong", "HK$", "🇭🇰", false, 7.8),
        Cur("MOP", "澳门币", "Pataca", "MOP$", "🇲🇴", false, 8.05),
        Cur("GBP", "英镑", "Libra", "£", "🇬🇧", false, 0.79),
    ).associateBy { it.code }

    /** Units per dollar [daysAgo] days back: the table value moved by a small wave of its own, phased by its place in the table. */
    private fun perUsd(code: String, daysAgo: Int): Double {
        val c = table[code] ?: fail("暂不支持该币种")
        if (code == "USD") return 1.0
        return c.perUsd * (1 + 0.02 * sin((daysAgo + table.keys.indexOf(code) * 5) / 5.0))
    }

    /** The price of 1 [from] in [to]; the bank's board ("boc") takes a 0.5% spread. */
    private fun rate(from: String, to: String, source: String, daysAgo: Int = 0): Double {
        val mid = perUsd(to, daysAgo) / perUsd(from, daysAgo)
        return if (source == "boc" && from != to) mid * 0.995 else mid
    }

    private fun round(v: Double, digits: Int = 6) = Math.round(v * Math.pow(10.0, digits.toDouble())) / Math.pow(10.0, digits.toDouble())
    private val updatedAt get() = LocalDateTime.now().withSecond(0).withNano(0).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))

    private fun curJson(c: Cur) = JSONObject().put("code", c.code).put("name_zh", c.nameZh).put("name_pt", c.namePt)
        .put("symbol", c.symbol).put("flag", c.flag).put("is_hot", if (c.hot) 1 else 0)

    // ---- talk ----
    private class Comment(val id: Int, val postId: Int, val userId: Int, val content: String, val parentId: Int?,
                          val replyTo: Int?, val time: String)
    private class Post(val id: Int, val userId: Int, val content: String, val images: List<String>, val base: String?,
                       val quote: String?, val rate: Double?, val source: String?, val time: String) {
        val likers: MutableSet<Int> = ConcurrentHashMap.newKeySet()
    }
    private val posts = CopyOnWriteArrayList<Post>()
    private val comments = CopyOnWriteArrayList<Comment>()

    private class Alert(val id: Int, val userId: Int, val base: String, val quote: String, val source: String,
                        val cond: String, val threshold: Double, val repeatMode: String) {
        var active = true
        var lastFiredAt: String? = null
    }
    private val alerts = CopyOnWriteArrayList<Alert>()

    private fun userJson(id: Int): JSONObject {
        val u = s.auth.users[id]
        return JSONObject().put("id", id).put("nickname", u?.nickname ?: "已注销").put("avatar_url", u?.avatar ?: JSONObject.NULL)
            .put("ip", "巴西")
    }

    private fun postJson(p: Post, viewer: Int?) = JSONObject().put("id", p.id).put("content", p.content)
        .put("images", jsonArray(p.images.map { s.files.urlOf(it) }))
        .put("base", p.base ?: JSONObject.NULL).put("quote", p.quote ?: JSONObject.NULL).put("rate", p.rate ?: JSONObject.NULL)
        .put("source", p.source ?: JSONObject.NULL).put("likes", p.likers.size)
        .put("comments", comments.count { it.postId == p.id }).put("liked", viewer != null && viewer in p.likers)
        .put("time", p.time).put("user", userJson(p.userId))

    private fun commentJson(c: Comment): JSONObject = JSONObject().put("id", c.id).put("content", c.content).put("time", c.time)
        .put("reply_to", c.replyTo?.let { s.auth.users[it]?.nickname } ?: JSONObject.NULL).put("user", userJson(c.userId))

    /** What [userId] did in the talk feed: comments written. */
    fun activity(userId: Int): Map<String, Int> = mapOf("comment" to comments.count { it.userId == userId })

    /** The user's comments, newest first, with the post each one is under. */
    fun commentsBy(userId: Int): List<JSONObject> = comments.filter { it.userId == userId }.reversed().map { c ->
        commentJson(c).put("post_id", c.postId).put("post_content", posts.firstOrNull { it.id == c.postId }?.content ?: "")
    }

    /** Reports received: (reporter, target_type, target_id, reason). */
    val reports = CopyOnWriteArrayList<List<Any>>()

    fun register() {
        s.route("/api/v1/app-report.php") { r ->
            val me = r.user()
            val type = r.need("target_type")
            val id = r.int("target_id")
            val exists = when (type) {
                "forex_post" -> posts.any { it.id == id }
                "forex_post_comment" -> comments.any { it.id == id }
                else -> id > 0
            }
            if (!exists) fail("举报对象不存在")
            reports += listOf(me, type, id, r.need("reason"))
            ok("message" to "举报已提交")
        }
        val path = "/api/v1/app-forex.php"
        s.route(path, "currencies") { _ -> ok("currencies" to jsonArray(table.values.map { curJson(it) })) }
        s.route(path, "quotes") { r ->
            val base = r.param("base") ?: "USD"
            val source = r.param("source") ?: "mid"
            table[base] ?: fail("暂不支持该币种")
            ok("items" to jsonArray(table.values.filter { it.code != base }.map { c ->
                val now = rate(base, c.code, source)
                val before = rate(base, c.code, source, 1)
                curJson(c).put("from", base).put("to", c.code).put("rate", round(now)).put("change", round(now - before))
                    .put("change_pct", round((now - before) / before * 100, 4)).put("updated_at", updatedAt)
            }))
        }
        s.route(path, "convert") { r ->
            val from = r.need("from"); val to = r.need("to")
            val amount = r.need("amount").toDoubleOrNull() ?: fail("金额不正确")
            val source = r.param("source") ?: "mid"
            if (table[from] == null || table[to] == null) fail("暂不支持该币种")
            val now = rate(from, to, source)
            val before = rate(from, to, source, 1)
            ok("from" to from, "to" to to, "amount" to amount, "rate" to round(now), "result" to round(amount * now, 4),
                "change_pct" to round((now - before) / before * 100, 4), "updated_at" to updatedAt)
        }
        s.route(path, "history") { r ->
            val base = r.param("base") ?: "USD"
            val source = r.param("source") ?: "mid"
            val days = when (r.param("range")) { "1w" -> 7; "3m" -> 90; "1y" -> 365; else -> 30 }
            val today = LocalDate.now()
            val quotes = r.str("quotes").split(',').map { it.trim() }.filter { it.isNotEmpty() && table[it] != null }
            ok("series" to jsonArray(quotes.map { q ->
                JSONObject().put("quote", q).put("points", jsonArray((days downTo 0).map { d ->
                    JSONObject().put("t", today.minusDays(d.toLong()).toString()).put("v", round(rate(base, q, source, d)))
                }))
            }))
        }

        // ---- alerts ----
        s.route(path, "alerts") { r ->
            val me = r.user()
            ok("alerts" to jsonArray(alerts.filter { it.userId == me }.map { a ->
                JSONObject().put("id", a.id).put("base_code", a.base).put("quote_code", a.quote).put("source", a.source)
                    .put("cond", a.cond).put("threshold", a.threshold).put("repeat_mode", a.repeatMode)
                    .put("is_active", if (a.active) 1 else 0).put("last_fired_at", a.lastFiredAt ?: JSONObject.NULL)
            }))
        }
        s.route(path, "alert_add") { r ->
            val me = r.user()
            val base = r.need("base"); val quote = r.need("quote")
            if (table[base] == null || table[quote] == null || base == quote) fail("暂不支持该币种")
            val cond = r.need("cond")
            if (cond !in listOf("gte", "lte", "pct_up", "pct_down")) fail("条件不正确")
            val threshold = r.need("threshold").toDoubleOrNull()?.takeIf { it > 0 } ?: fail("目标值不正确")
            val a = Alert(s.nextId(), me, base, quote, r.param("source") ?: "mid", cond, threshold,
                if (r.param("repeat_mode") == "once") "once" else "daily")
            alerts += a
            ok("id" to a.id)
        }
        s.route(path, "alert_toggle") { r ->
            val me = r.user()
            val a = alerts.firstOrNull { it.id == r.int("id") && it.userId == me } ?: fail("提醒不存在")
            a.active = !a.active
            ok("is_active" to if (a.active) 1 else 0)
        }
        s.route(path, "alert_delete") { r ->
            val me = r.user()
            if (!alerts.removeIf { it.id == r.int("id") && it.userId == me }) fail("提醒不存在")
            ok()
        }

        // ---- talk ----
        s.route(path, "talk_list") { r ->
            val viewer = r.userId
            val page = maxOf(1, r.int("page", 1))
            val size = 10
            // Posts of users blocked either way are left out, as in the moments feed.
            val all = posts.reversed().filter { viewer == null || !s.circle.blocked(viewer, it.userId) }
            val slice = all.drop((page - 1) * size).take(size)
            ok("items" to jsonArray(slice.map { postJson(it, viewer) }), "has_more" to (all.size > page * size))
        }
        s.route(path, "talk_post") { r ->
            val me = r.user()
            val content = r.str("content").trim()
            if (content.isEmpty()) fail("内容不能为空")
            val arr = r.json.optJSONArray("images")
            val images = (0 until (arr?.length() ?: 0)).map { arr!!.getString(it) }
            if (images.any { !s.files.stored.containsKey(it) }) fail("图片未上传")
            val base = r.param("base")?.takeIf { table[it] != null }
            val quote = r.param("quote")?.takeIf { table[it] != null }
            val source = r.param("source") ?: "mid"
            val rate = if (base != null && quote != null && base != quote) round(rate(base, quote, source), 4) else null
            val p = Post(s.nextId(), me, content, images, base, quote, rate, source, updatedAt)
            posts += p
            ok("id" to p.id)
        }
        s.route(path, "talk_like") { r ->
            val me = r.user()
            val p = posts.firstOrNull { it.id == r.int("id") } ?: fail("帖子不存在")
            if (!p.likers.remove(me)) p.likers += me
            if (me in p.likers) s.messages.notify(me, p.userId, "like", "赞了你的汇评", p.content)
            ok("liked" to (me in p.likers), "likes" to p.likers.size)
        }
        s.route(path, "talk_delete") { r ->
            val me = r.user()
            val p = posts.firstOrNull { it.id == r.int("id") } ?: fail("帖子不存在")
            if (p.userId != me) fail("只能删除自己的帖子")
            posts.remove(p)
            comments.removeIf { it.postId == p.id }
            ok()
        }
        s.route(path, "talk_comments") { r ->
            val postId = r.int("post_id")
            val list = comments.filter { it.postId == postId }
            ok("comments" to jsonArray(list.filter { it.parentId == null }.map { c ->
                commentJson(c).put("replies", jsonArray(list.filter { it.parentId == c.id }.map { commentJson(it) }))
            }))
        }
        s.route(path, "talk_comment_add") { r ->
            val me = r.user()
            val post = posts.firstOrNull { it.id == r.int("post_id") } ?: fail("帖子不存在")
            val content = r.str("content").trim()
            if (content.isEmpty()) fail("内容不能为空")
            // Replies are one level deep: a reply to a reply hangs under the same top-level comment.
            val answered = r.param("parent_id")?.toIntOrNull()?.let { pid ->
                comments.firstOrNull { it.id == pid && it.postId == post.id } ?: fail("评论不存在")
            }
            val c = Comment(s.nextId(), post.id, me, content, answered?.let { it.parentId ?: it.id }, r.param("reply_to")?.toIntOrNull(), updatedAt)
            comments += c
            if (answered != null) s.messages.notify(me, answered.userId, "reply", "回复了你的评论", content)
            else s.messages.notify(me, post.userId, "comment", "评论了你的汇评", content)
            ok("id" to c.id)
        }
        s.route(path, "talk_comment_delete") { r ->
            val me = r.user()
            val c = comments.firstOrNull { it.id == r.int("id") } ?: fail("评论不存在")
            if (c.userId != me) fail("只能删除自己的评论")
            comments.removeIf { it.id == c.id || it.parentId == c.id }
            ok()
        }
    }
}
