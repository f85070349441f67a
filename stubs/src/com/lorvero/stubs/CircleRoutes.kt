/* Stub backend (see StubServer.kt): the moments feed ("侨友圈"), likes, comments, publishing, geocoding, user profiles and follow lists. */
package com.lorvero.stubs

import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

class CircleRoutes(private val s: StubServer) {
    class Media(val type: String, val key: String, val width: Int, val height: Int)
    class Moment(val id: Int, val userId: Int, val content: String, val mediaType: String, val visibility: String,
                 val location: String?, val estado: String?, val cidade: String?, val createdAt: String = now()) {
        val media = CopyOnWriteArrayList<Media>()
        val likes: MutableSet<Int> = ConcurrentHashMap.newKeySet()
        var views = 0
        /** A moment with media shows once its media are attached. */
        val ready: Boolean get() = mediaType == "none" || media.isNotEmpty()
    }
    class Comment(val id: Int, val momentId: Int, val userId: Int, val content: String, val parentId: Int?,
                  val replyToUserId: Int?, val createdAt: String = now())
    class Place(val text: String, val estado: String, val cidade: String, val bairro: String?, val lat: Double, val lng: Double)

    val moments = CopyOnWriteArrayList<Moment>()
    val comments = CopyOnWriteArrayList<Comment>()
    /** Accounts whose new followers need approval ("私密账号"). */
    val privateAccounts: MutableSet<Int> = ConcurrentHashMap.newKeySet()
    /** target → users waiting for the target's approval */
    val followRequests = ConcurrentHashMap<Int, MutableSet<Int>>()
    val bios = ConcurrentHashMap<Int, String>()

    /** The places the geocoder knows. */
    val places = listOf(
        Place("Avenida Paulista, Bela Vista, São Paulo - SP", "SP", "São Paulo", "Bela Vista", -23.5614, -46.6559),
        Place("Rua 25 de Março, Centro, São Paulo - SP", "SP", "São Paulo", "Centro", -23.5431, -46.6310),
        Place("Liberdade, São Paulo - SP", "SP", "São Paulo", "Liberdade", -23.5587, -46.6346),
        Place("Copacabana, Rio de Janeiro - RJ", "RJ", "Rio de Janeiro", "Copacabana", -22.9711, -43.1822),
        Place("Centro, Curitiba - PR", "PR", "Curitiba", "Centro", -25.4284, -49.2733),
        Place("Savassi, Belo Horizonte - MG", "MG", "Belo Horizonte", "Savassi", -19.9385, -43.9343),
    )

    private fun following(me: Int): MutableSet<Int> = s.news.follows.getOrPut(me) { ConcurrentHashMap.newKeySet() }
    private fun follows(a: Int, b: Int) = s.news.follows[a]?.contains(b) == true
    fun blocked(a: Int, b: Int) = s.home.blocks[a]?.contains(b) == true || s.home.blocks[b]?.contains(a) == true

    /**
     * The follow toggle of `app-follow.php` for private accounts: a new follow becomes a request, a
     * second tap withdraws it. Returns the reply, or null when the plain toggle applies.
     */
    fun followGate(me: Int, target: Int): JSONObject? {
        if (blocked(me, target)) fail("对方已将你拉黑或你已拉黑对方")
        if (target !in privateAccounts || follows(me, target)) return null
        val waiting = followRequests.getOrPut(target) { ConcurrentHashMap.newKeySet() }
        val requested = if (me in waiting) { waiting.remove(me); false } else { waiting.add(me); true }
        return ok("is_following" to false, "is_requested" to requested)
    }

    /** Who may see [m]: public to all, city to the same city, private to its author; blocks hide it both ways. */
    fun visible(m: Moment, viewer: Int?, viewerCity: String?): Boolean {
        if (!m.ready) return false
        if (viewer == m.userId) return true
        if (viewer != null && blocked(viewer, m.userId)) return false
        if (m.userId in privateAccounts && (viewer == null || !follows(viewer, m.userId))) return false
        return when (m.visibility) {
            "private" -> false
            "city" -> viewerCity != null && viewerCity.equals(m.cidade, ignoreCase = true)
            else -> true
        }
    }

    private fun userJson(id: Int): JSONObject {
        val u = s.auth.users[id]
        return JSONObject().put("id", id).put("nickname", u?.nickname ?: "").put("avatar_url", u?.avatar ?: JSONObject.NULL)
    }

    fun momentJson(m: Moment, viewer: Int?): JSONObject = JSONObject().put("id", m.id).put("user", userJson(m.userId))
        .put("content", m.content).put("media_type", m.mediaType).put("location", m.location ?: JSONObject.NULL)
        .put("media", jsonArray(m.media.map { md ->
            val url = s.files.urlOf(md.key)
            if (md.type == "video") JSONObject().put("type", "video").put("cover_url", JSONObject.NULL).put("mp4_url", url)
                .put("width", md.width).put("height", md.height).put("transcode_status", "done")
            else JSONObject().put("type", "image").put("thumb_url", url).put("preview_url", url).put("original_url", url)
                .put("width", md.width).put("height", md.height)
        }))
        .put("topics", jsonArray(Regex("#([^#\\s]+)").findAll(m.content).map { it.groupValues[1] }.toList()))
        .put("created_at", m.createdAt).put("like_count", m.likes.size).put("is_liked", viewer != null && viewer in m.likes)
        .put("comment_count", comments.count { it.momentId == m.id }).put("is_pinned", false).put("views", m.views)

    /** A moment as a search result lists it: its author, text, first picture and number of media. */
    fun searchJson(m: Moment): JSONObject {
        val u = s.auth.users[m.userId]
        return JSONObject().put("id", m.id).put("user_id", m.userId).put("nickname", u?.nickname ?: "")
            .put("avatar_url", u?.avatar ?: JSONObject.NULL).put("content", m.content).put("media_count", m.media.size)
            .put("image_url", m.media.firstOrNull { it.type == "image" }?.let { s.files.urlOf(it.key) } ?: JSONObject.NULL)
    }

    private fun commentJson(c: Comment): JSONObject {
        val u = s.auth.users[c.userId]
        return JSONObject().put("id", c.id).put("user_id", c.userId).put("nickname", u?.nickname ?: "")
            .put("avatar_url", u?.avatar ?: JSONObject.NULL).put("content", c.content).put("created_at", c.createdAt)
            .put("reply_nickname", c.replyToUserId?.let { s.auth.users[it]?.nickname } ?: JSONObject.NULL)
            .put("replies", jsonArray(comments.filter { it.parentId == c.id }.map(::commentJson)))
    }

    private fun <T> page(list: List<T>, r: Req, size: Int = 10): Pair<List<T>, Boolean> {
        val p = maxOf(r.int("page", 1), 1)
        return list.drop((p - 1) * size).take(size) to (list.size > p * size)
    }

    private fun placeJson(p: Place): JSONObject = JSONObject().put("text", p.text).put("estado", p.estado).put("cidade", p.cidade)
        .put("bairro", p.bairro ?: JSONObject.NULL).put("lat", p.lat).put("lng", p.lng)

    /** The relation of [viewer] to [other]: self, mutual, following, follower or none. */
    private fun relation(viewer: Int?, other: Int): String = when {
        viewer == null -> "none"
        viewer == other -> "self"
        follows(viewer, other) && follows(other, viewer) -> "mutual"
        follows(viewer, other) -> "following"
        follows(other, viewer) -> "follower"
        else -> "none"
    }

    fun register() {
        s.route("/api/v1/app-moments-feed.php") { r ->
            val me = r.userId
            val city = r.param("viewer_cidade")
            val (items, more) = page(moments.filter { visible(it, me, city) }.sortedByDescending { it.id }, r)
            items.forEach { it.views++ }
            ok("items" to jsonArray(items.map { momentJson(it, me) }), "has_more" to more)
        }
        s.route("/api/v1/moments.php") { r ->
            val me = r.user()
            when (r.method) {
                "DELETE" -> {
                    val m = moments.firstOrNull { it.id == r.int("id") } ?: fail("动态不存在")
                    if (m.userId != me) fail("只能删除自己的动态")
                    moments.remove(m); comments.removeIf { it.momentId == m.id }
                    ok("message" to "已删除")
                }
                "PATCH" -> {
                    val m = moments.firstOrNull { it.id == r.int("moment_id") } ?: fail("动态不存在")
                    if (m.userId != me) fail("无权修改")
                    val list = r.json.optJSONArray("media") ?: fail("缺少 media")
                    for (i in 0 until list.length()) {
                        val o = list.getJSONObject(i)
                        val key = o.optString("ossKey")
                        if (s.files.stored[key] == null) fail("文件未上传：$key")
                        m.media += Media(o.optString("type", "image"), key, o.optInt("width"), o.optInt("height"))
                    }
                    ok("moment_id" to m.id)
                }
                else -> {
                    val content = r.str("content").trim()
                    val mediaType = r.param("media_type") ?: "none"
                    if (content.isEmpty() && mediaType == "none") fail("请输入内容")
                    if (content.length > 2000) fail("内容太长")
                    val visibility = r.param("visibility") ?: "public"
                    if (visibility !in setOf("public", "city", "private")) fail("可见范围无效")
                    if (visibility == "city" && r.param("cidade").isNullOrBlank()) fail("同城可见需要选择所在位置")
                    val author = r.param("publish_as")?.toIntOrNull()?.takeIf { s.auth.users[me]?.isOperator == true && s.auth.users[it] != null } ?: me
                    val m = Moment(s.nextId(), author, content, mediaType, visibility, r.param("location"), r.param("estado"), r.param("cidade"))
                    moments += m
                    ok("moment_id" to m.id)
                }
            }
        }
        s.route("/api/v1/moment-like.php") { r ->
            val me = r.user()
            val m = moments.firstOrNull { it.id == r.int("moment_id") && visible(it, me, it.cidade) } ?: fail("动态不存在")
            if (!m.likes.remove(me)) m.likes += me
            if (me in m.likes) s.messages.notify(me, m.userId, "like", "赞了你的动态", m.content, m.id)
            ok("liked" to (me in m.likes), "count" to m.likes.size)
        }
        s.route("/api/v1/app-moment-comments.php") { r ->
            val id = r.int("moment_id")
            ok("comments" to jsonArray(comments.filter { it.momentId == id && it.parentId == null }.sortedByDescending { it.id }.map(::commentJson)))
        }
        s.route("/api/v1/moment-comment.php") { r ->
            val me = r.user()
            val m = moments.firstOrNull { it.id == r.int("moment_id") } ?: fail("动态不存在")
            if (blocked(me, m.userId)) fail("无法评论")
            val content = r.str("content").trim()
            if (content.isEmpty()) fail("请输入评论内容")
            if (content.length > 500) fail("评论最多 500 字")
            val replyTo = r.param("reply_to")?.toIntOrNull()?.let { rid -> comments.firstOrNull { it.id == rid && it.momentId == m.id } ?: fail("回复的评论不存在") }
            // Replies hang under the top-level comment; only one level is kept.
            comments += Comment(s.nextId(), m.id, me, content, replyTo?.let { it.parentId ?: it.id }, replyTo?.userId)
            if (replyTo != null) s.messages.notify(me, replyTo.userId, "reply", "回复了你的评论", content, m.id)
            else s.messages.notify(me, m.userId, "comment", "评论了你的动态", content, m.id)
            ok("message" to "已发表")
        }
        s.route("/api/v1/app-geocode.php", "search") { r ->
            val q = r.str("q").trim()
            if (q.isEmpty()) return@route ok("items" to jsonArray(emptyList()))
            ok("items" to jsonArray(places.filter { it.text.contains(q, ignoreCase = true) }.map(::placeJson)))
        }
        s.route("/api/v1/app-geocode.php", "reverse") { r ->
            val lat = r.param("lat")?.toDoubleOrNull() ?: fail("缺少参数 lat")
            val lng = r.param("lng")?.toDoubleOrNull() ?: fail("缺少参数 lng")
            val near = places.minByOrNull { (it.lat - lat) * (it.lat - lat) + (it.lng - lng) * (it.lng - lng) }
                ?.takeIf { (it.lat - lat) * (it.lat - lat) + (it.lng - lng) * (it.lng - lng) < 1.0 }
            ok("items" to jsonArray(listOfNotNull(near?.let(::placeJson))))
        }
        s.route("/api/v1/app-user-profile.php") { r ->
            val me = r.userId
            val id = r.int("id")
            val u = s.auth.users[id] ?: fail("用户不存在")
            val followers = s.news.followerCount(id)
            val fans = s.news.follows.filter { id in it.value }.keys
            ok("user" to JSONObject().put("id", id).put("nickname", u.nickname).put("avatar_url", u.avatar ?: JSONObject.NULL)
                    .put("bio", bios[id] ?: JSONObject.NULL).put("bg_url", JSONObject.NULL).put("gender", JSONObject.NULL)
                    .put("age", JSONObject.NULL).put("ip_location", "巴西").put("is_verified", u.realnameVerified)
                    .put("wechat", JSONObject.NULL).put("product_count", s.shop.onSale().count { it.owner == id })
                    .put("merchant", if (u.merchantStatus == "approved") JSONObject().put("name", u.merchantName ?: u.nickname)
                        .put("certified", u.merchantCertified) else JSONObject.NULL),
                "stats" to JSONObject().put("likes", moments.filter { it.userId == id }.sumOf { it.likes.size })
                    .put("mutual", fans.count { follows(id, it) }).put("following", s.news.follows[id]?.size ?: 0).put("followers", followers),
                "news_count" to s.news.articles.values.count { it.publisherId == id },
                "is_following" to (me != null && follows(me, id)),
                "is_requested" to (me != null && followRequests[id]?.contains(me) == true),
                "is_blocked" to (me != null && s.home.blocks[me]?.contains(id) == true),
                "is_self" to (me == id))
        }
        s.route("/api/v1/app-user-moments.php") { r ->
            val me = r.userId
            val uid = r.int("user_id")
            val (items, more) = page(moments.filter { it.userId == uid && visible(it, me, null) }
                .sortedByDescending { it.id }, r)
            ok("items" to jsonArray(items.map { momentJson(it, me) }), "has_more" to more)
        }
        s.route("/api/v1/app-user-posts.php") { r ->
            val uid = r.int("user_id")
            val (items, more) = page(s.home.listings.filter { it.publisherId == uid }.sortedByDescending { it.id }, r)
            ok("items" to jsonArray(items.map { s.home.feedJson(it) }), "has_more" to more)
        }
        s.route("/api/v1/app-follow-list.php") { r ->
            val me = r.userId
            val uid = r.int("user_id")
            if (s.auth.users[uid] == null) fail("用户不存在")
            val fans = s.news.follows.filter { uid in it.value }.keys
            val ids: List<Int> = when (r.param("type") ?: "following") {
                "followers" -> fans.toList()
                "mutual" -> fans.filter { follows(uid, it) }
                "requests" -> if (me == uid) followRequests[uid]?.toList().orEmpty() else fail("只能查看自己的关注请求")
                else -> s.news.follows[uid]?.toList().orEmpty()
            }
            val (items, more) = page(ids.sorted().filter { s.auth.users[it] != null }, r, 20)
            ok("items" to jsonArray(items.map { id ->
                    userJson(id).put("bio", bios[id] ?: JSONObject.NULL).put("relation", relation(me, id))
                        .put("requested", me != null && followRequests[id]?.contains(me) == true)
                }),
                "has_more" to more,
                "pending_count" to if (me == uid) followRequests[uid]?.size ?: 0 else 0)
        }
        s.route("/api/v1/app-follow-request.php") { r ->
            val me = r.user()
            val from = r.int("user_id")
            val waiting = followRequests[me]
            if (waiting == null || from !in waiting) fail("没有这条关注请求")
            waiting.remove(from)
            when (r.param("action")) {
                "approve" -> { following(from) += me; ok("message" to "已通过") }
                "deny" -> ok("message" to "已拒绝")
                else -> fail("未知操作")
            }
        }
    }

    companion object {
        /** Moment times are São Paulo local time (the app reads them so). */
        fun now(): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").apply { timeZone = TimeZone.getTimeZone("America/Sao_Paulo") }.format(Date())
    }
}
