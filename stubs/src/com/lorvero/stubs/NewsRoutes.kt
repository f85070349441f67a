/* Stub backend (see StubServer.kt): the daily news feed, views, likes, favorites, follows, comments, search, user news and tip-offs. */
package com.lorvero.stubs

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

class NewsRoutes(private val s: StubServer) {
    class Category(val id: Int, val slug: String, val nameZh: String, val namePt: String, val parent: Category? = null)
    class Article(val id: Int, val title: String, val content: String, val category: Category, val sub: Category?,
                  val publisherId: Int, val isTop: Boolean = false) {
        var views = 0; var shares = 0
        val likes: MutableSet<Int> = ConcurrentHashMap.newKeySet()
        val favorites: MutableSet<Int> = ConcurrentHashMap.newKeySet()
    }
    class Comment(val id: Int, val articleId: Int, val userId: Int, val content: String, val parentId: Int?, val replyTo: Int?) {
        val likes: MutableSet<Int> = ConcurrentHashMap.newKeySet()
        val createdAt: String = java.time.LocalDateTime.now().withNano(0).toString().replace('T', ' ')
    }
    class Tip(val id: Int, val userId: Int, val title: String, val content: String, val images: List<String>, val categoryId: Int?) {
        var status = "pending"; var rewardBrl: Double? = null; var rewardPoints: Int? = null; var paid = false; var adminNote: String? = null
        val createdAt: String = java.time.LocalDateTime.now().withNano(0).toString().replace('T', ' ')
    }

    val categories = CopyOnWriteArrayList<Category>()
    val articles = ConcurrentHashMap<Int, Article>()
    val comments = ConcurrentHashMap<Int, Comment>()
    val tips = CopyOnWriteArrayList<Tip>()
    /** follower id → followed user ids */
    val follows = ConcurrentHashMap<Int, MutableSet<Int>>()
    /** How many users follow [id]. */
    fun followerCount(id: Int) = follows.count { id in it.value }
    val agreements: MutableSet<Int> = ConcurrentHashMap.newKeySet()
    val payouts = ConcurrentHashMap<Int, JSONObject>()
    private val pageSize = 10

    /** The newsroom account that the seeded articles are published under. */
    val editor: User by lazy { s.auth.createUser("newsroom@lorvero.example", "newsroom", "侨报编辑部") }

    fun addCategory(slug: String, nameZh: String, namePt: String, parent: Category? = null) =
        Category(s.nextId(), slug, nameZh, namePt, parent).also { categories += it }

    fun addArticle(title: String, content: String, category: Category, sub: Category? = null,
                   publisherId: Int = editor.id, isTop: Boolean = false) =
        Article(s.nextId(), title, content, category, sub, publisherId, isTop).also { articles[it.id] = it }

    private fun seed() {
        val local = addCategory("local", "本地", "Local")
        val sp = addCategory("sao-paulo", "圣保罗", "São Paulo", local)
        addCategory("rio", "里约", "Rio", local)
        val world = addCategory("world", "国际", "Mundo")
        val money = addCategory("finance", "财经", "Finanças")
        addArticle("圣保罗地铁新线路正式开通", "圣保罗地铁新线路今日开通，连接东区与市中心。", local, sp, isTop = true)
        for (i in 1..24) {
            val c = listOf(local, world, money)[i % 3]
            addArticle("${c.nameZh}快讯 第${i}期", "这是${c.nameZh}频道的第${i}条资讯正文。", c, if (c == local) sp else null)
        }
    }

    private fun catJson(c: Category): JSONObject = JSONObject().put("id", c.id).put("slug", c.slug)
        .put("name_zh", c.nameZh).put("name_pt", c.namePt)
        .put("subs", jsonArray(categories.filter { it.parent == c }.map { catJson(it) }))

    private fun publisherJson(id: Int, me: Int?): JSONObject {
        val u = s.auth.users[id]
        return JSONObject().put("id", id).put("nickname", u?.nickname ?: "用户").put("avatar_url", u?.avatar ?: JSONObject.NULL)
            .put("is_following", me != null && follows[me]?.contains(id) == true)
    }

    private fun articleJson(a: Article, me: Int?): JSONObject = JSONObject().put("id", a.id).put("title", a.title)
        .put("summary", a.content.take(40)).put("content", a.content).put("images", JSONArray())
        .put("category", catJson(a.category)).put("subcategory", a.sub?.let { catJson(it) } ?: JSONObject.NULL)
        .put("publisher", publisherJson(a.publisherId, me)).put("source_name", "侨报").put("is_top", a.isTop)
        .put("view_count", a.views).put("like_count", a.likes.size)
        .put("comment_count", comments.values.count { it.articleId == a.id })
        .put("favorite_count", a.favorites.size).put("share_count", a.shares)
        .put("is_liked", me != null && me in a.likes).put("is_favorited", me != null && me in a.favorites)
        .put("time_ago", "刚刚")

    private fun commentJson(c: Comment, me: Int?): JSONObject = JSONObject().put("id", c.id).put("user_id", c.userId)
        .put("nickname", s.auth.users[c.userId]?.nickname ?: "用户").put("avatar_url", JSONObject.NULL)
        .put("reply_nickname", c.replyTo?.let { s.auth.users[it]?.nickname } ?: JSONObject.NULL)
        .put("content", c.content).put("like_count", c.likes.size).put("is_liked", me != null && me in c.likes)
        .put("created_at", c.createdAt)
        .put("replies", jsonArray(comments.values.filter { it.parentId == c.id }.sortedBy { it.id }.map { commentJson(it, me) }))

    private fun article(r: Req): Article = articles[r.int("article_id")] ?: fail("资讯不存在")

    private fun newest() = articles.values.sortedWith(compareByDescending<Article> { it.isTop }.thenByDescending { it.id })

    fun register() {
        seed()
        s.route("/api/v1/app-news-feed.php") { r ->
            val me = r.userId
            if (r.param("id") != null) {
                val a = articles[r.int("id")]
                return@route ok("list" to jsonArray(listOfNotNull(a).map { articleJson(it, me) }))
            }
            val tab = r.param("tab") ?: "recommend"
            val sub = r.param("sub")
            val q = r.param("q")?.trim().orEmpty()
            val matched = newest().filter { a ->
                (tab == "recommend" || a.category.slug == tab) && (sub.isNullOrEmpty() || a.sub?.slug == sub) &&
                    (q.isEmpty() || a.title.contains(q) || a.content.contains(q))
            }
            val page = maxOf(r.int("page", 1), 1)
            val from = (page - 1) * pageSize
            val hot = if (tab == "recommend") articles.values.sortedByDescending { it.views + it.likes.size * 3 }.take(5)
                .map { JSONObject().put("id", it.id).put("title", it.title).put("is_top", it.isTop).put("time_ago", "刚刚") } else emptyList()
            ok("list" to jsonArray(matched.drop(from).take(pageSize).map { articleJson(it, me) }),
                "has_more" to (matched.size > from + pageSize),
                "categories" to jsonArray(categories.filter { it.parent == null }.map { catJson(it) }),
                "hot" to jsonArray(hot))
        }
        s.route("/api/v1/app-user-news.php") { r ->
            val list = newest().filter { it.publisherId == r.int("user_id") }
            val from = (maxOf(r.int("page", 1), 1) - 1) * pageSize
            ok("list" to jsonArray(list.drop(from).take(pageSize).map { articleJson(it, r.userId) }),
                "has_more" to (list.size > from + pageSize))
        }
        s.route("/api/v1/app-news-view.php") { r ->
            val a = article(r)
            when (r.param("kind")) { "share" -> a.shares++; else -> a.views++ }
            ok("view_count" to a.views, "share_count" to a.shares)
        }
        s.route("/api/v1/app-news-like.php") { r ->
            val me = r.user(); val a = article(r)
            if (!a.likes.remove(me)) a.likes += me
            ok("is_liked" to (me in a.likes), "like_count" to a.likes.size)
        }
        s.route("/api/v1/app-news-favorite.php") { r ->
            val me = r.user(); val a = article(r)
            if (!a.favorites.remove(me)) a.favorites += me
            ok("is_favorited" to (me in a.favorites), "favorite_count" to a.favorites.size)
        }
        s.route("/api/v1/app-follow.php") { r ->
            val me = r.user(); val target = r.int("user_id")
            if (target == me) fail("不能关注自己")
            if (s.auth.users[target] == null) fail("用户不存在")
            // Private accounts (circle): a new follow waits for approval.
            s.circle.followGate(me, target)?.let { return@route it }
            val mine = follows.getOrPut(me) { ConcurrentHashMap.newKeySet() }
            if (!mine.remove(target)) mine += target
            ok("is_following" to (target in mine))
        }
        s.route("/api/v1/app-news-comments.php") { r ->
            val id = r.int("article_id")
            ok("comments" to jsonArray(comments.values.filter { it.articleId == id && it.parentId == null }
                .sortedByDescending { it.id }.map { commentJson(it, r.userId) }))
        }
        s.route("/api/v1/app-news-comment.php") { r ->
            val me = r.user()
            if (r.method == "DELETE") {
                val c = comments[r.int("comment_id")]?.takeIf { it.userId == me } ?: fail("评论不存在")
                comments.values.removeIf { it.id == c.id || it.parentId == c.id }
                return@route ok()
            }
            val a = article(r)
            val content = r.need("content").trim()
            // A reply hangs under the top-level comment it answers.
            val parent = r.param("parent_id")?.let { comments[it.toInt()] ?: fail("评论不存在") }
            val c = Comment(s.nextId(), a.id, me, content, parent?.let { it.parentId ?: it.id }, r.param("reply_to_user_id")?.toIntOrNull())
            comments[c.id] = c
            parent?.let { s.messages.notify(me, it.userId, "reply", "回复了你的评论", content) }
            ok("id" to c.id, "message" to "评论成功")
        }
        s.route("/api/v1/app-news-comment-like.php") { r ->
            val me = r.user(); val c = comments[r.int("comment_id")] ?: fail("评论不存在")
            if (!c.likes.remove(me)) c.likes += me
            if (me in c.likes) s.messages.notify(me, c.userId, "like", "赞了你的评论", c.content)
            ok("is_liked" to (me in c.likes), "like_count" to c.likes.size)
        }
        val tipsPath = "/api/v1/app-news-tips.php"
        s.route(tipsPath) { r ->
            val me = r.user()
            ok("agreement_accepted" to (me in agreements), "payout" to payouts[me],
                "tips" to jsonArray(tips.filter { it.userId == me }.reversed().map { t ->
                    JSONObject().put("id", t.id).put("title", t.title).put("status", t.status)
                        .put("reward_brl", t.rewardBrl ?: JSONObject.NULL).put("reward_points", t.rewardPoints ?: JSONObject.NULL)
                        .put("is_paid", t.paid).put("admin_note", t.adminNote ?: JSONObject.NULL)
                        .put("time_ago", "刚刚").put("created_at", t.createdAt)
                }))
        }
        s.route(tipsPath, "accept_agreement") { r -> agreements += r.user(); ok() }
        s.route(tipsPath, "save_payout") { r ->
            val me = r.user()
            payouts[me] = JSONObject().put("pix_key_type", r.str("pix_key_type")).put("pix_key", r.need("pix_key"))
                .put("pix_name", r.need("pix_name"))
            ok("message" to "已保存")
        }
        s.route(tipsPath, "submit") { r ->
            val me = r.user()
            if (me !in agreements) fail("请先同意创作者协议")
            if (payouts[me] == null) fail("请先填写收款信息")
            val images = r.json.optJSONArray("images")?.let { a -> (0 until a.length()).map { a.getString(it) } } ?: emptyList()
            if (images.any { !s.files.stored.containsKey(it) }) fail("图片未上传")
            tips += Tip(s.nextId(), me, r.need("title").trim(), r.need("content").trim(), images,
                r.param("category_id")?.toIntOrNull()?.takeIf { it > 0 })
            ok("message" to "提交成功")
        }
    }
}
