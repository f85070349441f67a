/* Stub backend (see StubServer.kt): home config and feed, item details, search with hot words and suggestions, photo search. */
package com.lorvero.stubs

import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.imageio.ImageIO
import org.json.JSONObject

class HomeRoutes(private val s: StubServer) {
    /** One listing of the home feed: type is the detail type (classified, demand, product). */
    class Listing(
        val id: Int, val type: String, val title: String, val price: String?, val description: String,
        val sceneName: String, val catName: String, val imageKey: String, val publisherId: Int,
        val whatsapp: String?, val attrs: List<Pair<String, String>>, val createdAt: String,
    ) {
        var views = 0
        /** Average colour of the listing's image, for photo search. */
        var rgb = Triple(0, 0, 0)
    }

    val listings = CopyOnWriteArrayList<Listing>()
    val banners = CopyOnWriteArrayList<JSONObject>()
    val gridItems = CopyOnWriteArrayList<JSONObject>()
    /** query → times searched; the most searched are the hot words. */
    val searchCounts = ConcurrentHashMap<String, Int>()
    /** photo-search token → average colour of the photo. */
    private val photoTokens = ConcurrentHashMap<String, Triple<Int, Int, Int>>()
    private lateinit var sellers: List<User>
    /** user id → the users they have blocked. */
    val blocks = ConcurrentHashMap<Int, MutableSet<Int>>()

    private fun seed() {
        sellers = listOf(
            s.auth.createUser("seller.zhang@lorvero.test", "secret1", "张记二手"),
            s.auth.createUser("seller.li@lorvero.test", "secret1", "李姐租房"),
        )
        sellers[0].merchantStatus = "approved"; sellers[0].merchantName = "张记二手"; sellers[0].merchantCertified = true
        // 李姐租房 is a private account: a new follower waits for her approval (关注请求).
        s.circle.privateAccounts += sellers[1].id
        banners += JSONObject().put("id", 1).put("type", "gradient").put("gradient", jsonArray(listOf("#F5222D", "#FF7A45")))
            .put("slogan_zh", "侨聚通 · 聚侨聚商").put("link_url", "native:learn")
        banners += JSONObject().put("id", 2).put("type", "image").put("image_url", s.files.urlOf(image("banner/2.png", 0x1677FF)))
            .put("gradient", jsonArray(emptyList())).put("slogan_zh", "汇率早知道").put("link_url", "native:forex")
        gridItems += JSONObject().put("id", 1).put("title_zh", "更多服务").put("subtitle_zh", "全部频道").put("target", "native:more")
            .put("color1", "#FFF1F0").put("color2", "#FFFFFF")
        gridItems += JSONObject().put("id", 2).put("title_zh", "同声传译").put("subtitle_zh", "中葡实时互译").put("target", "native:interpreter")
            .put("color1", "#E6F4FF").put("color2", "#FFFFFF")
        gridItems += JSONObject().put("id", 3).put("title_zh", "每日资讯").put("subtitle_zh", "本地 · 国际 · 财经").put("target", "native:news")
            .put("color1", "#FFF7E6").put("color2", "#FFFFFF")
        val things = listOf(
            Triple("classified", "九成新冰箱", "R$ 800"), Triple("classified", "二手电动车", "R$ 2.500"),
            Triple("demand", "求购二手笔记本", null), Triple("product", "正宗老干妈", "R$ 25"),
            Triple("classified", "市中心两室一厅出租", "R$ 3.000/月"), Triple("demand", "招聘收银员", null),
            Triple("product", "中文绘本套装", "R$ 120"), Triple("classified", "丰田卡罗拉 2018", "R$ 68.000"),
        )
        val colours = listOf(0xF5222D, 0x52C41A, 0x1677FF, 0xFAAD14, 0x722ED1, 0x13C2C2, 0xEB2F96, 0x8C8C8C)
        // 32 listings, so the feed has two pages of 20.
        for (i in 0 until 32) {
            val (type, title, price) = things[i % things.size]
            val seller = sellers[i % 2]
            val id = s.nextId()
            listings += Listing(
                id, type, "$title ${i + 1}", price, "$title，联系时请说明来自侨聚通。", if (type == "demand") "求购" else "出售",
                if (type == "product") "商城" else "生活", image("home/$id.png", colours[i % colours.size]), seller.id,
                if (i % 2 == 0) "+55 11 9${1000_0000 + id}" else null, listOf("成色" to "九成新", "交易方式" to "自提"),
                "2026-12-${(i % 28 + 1).toString().padStart(2, '0')} 10:00",
            ).also { it.rgb = averageRgb(s.files.stored[it.imageKey]!!)!! }
        }
    }

    /** A plain solid-colour PNG stored on the file server; returns its key. */
    private fun image(key: String, rgb: Int): String {
        val img = BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 16) for (y in 0 until 16) img.setRGB(x, y, rgb)
        val out = ByteArrayOutputStream()
        ImageIO.write(img, "png", out)
        s.files.stored[key] = out.toByteArray(); s.files.types[key] = "image/png"
        return key
    }

    private fun averageRgb(bytes: ByteArray): Triple<Int, Int, Int>? {
        val img = runCatching { ImageIO.read(ByteArrayInputStream(bytes)) }.getOrNull() ?: return null
        var r = 0L; var g = 0L; var b = 0L
        for (x in 0 until img.width) for (y in 0 until img.height) {
            val p = img.getRGB(x, y); r += (p shr 16) and 0xFF; g += (p shr 8) and 0xFF; b += p and 0xFF
        }
        val n = (img.width * img.height).toLong()
        return Triple((r / n).toInt(), (g / n).toInt(), (b / n).toInt())
    }

    private fun distance(a: Triple<Int, Int, Int>, b: Triple<Int, Int, Int>): Int =
        Math.abs(a.first - b.first) + Math.abs(a.second - b.second) + Math.abs(a.third - b.third)

    fun feedJson(l: Listing): JSONObject = JSONObject().put("id", "${l.type}-${l.id}").put("type", l.type).put("title", l.title)
        .put("image_url", s.files.urlOf(l.imageKey)).put("price", l.price ?: JSONObject.NULL)
        .put("meta", "${l.sceneName} · ${s.auth.users[l.publisherId]?.nickname ?: ""}").put("badge", if (l.type == "demand") "求购" else JSONObject.NULL)
        .put("time", l.createdAt.substringBefore(' ')).put("detail_url", JSONObject.NULL)

    private fun detailJson(l: Listing): JSONObject {
        val u = s.auth.users[l.publisherId]
        return JSONObject().put("id", l.id).put("title", l.title).put("price", l.price ?: JSONObject.NULL)
            .put("price_label", if (l.price == null) "面议" else JSONObject.NULL).put("badge", if (l.type == "demand") "求购" else JSONObject.NULL)
            .put("scene_name", l.sceneName).put("cat_name", l.catName).put("images", jsonArray(listOf(s.files.urlOf(l.imageKey))))
            .put("description", l.description)
            .put("attrs", jsonArray(l.attrs.map { (k, v) -> JSONObject().put("label", k).put("value", v) }))
            .put("location", "São Paulo").put("latitude", -23.55).put("longitude", -46.63).put("views", l.views)
            .put("created_at", l.createdAt)
            .put("publisher", if (u == null) JSONObject.NULL else JSONObject().put("user_id", u.id).put("name", u.nickname)
                .put("avatar_url", u.avatar ?: JSONObject.NULL).put("is_merchant", u.merchantStatus == "approved")
                .put("is_certified", u.merchantCertified))
            .put("contact", JSONObject().put("whatsapp", l.whatsapp ?: JSONObject.NULL))
    }

    private fun userJson(u: User): JSONObject = JSONObject().put("id", u.id).put("nickname", u.nickname).put("email", u.email)
        .put("avatar_url", u.avatar ?: JSONObject.NULL).put("bio", JSONObject.NULL).put("ip_location", JSONObject.NULL)
        .put("followers", s.news.followerCount(u.id)).put("is_merchant", u.merchantStatus == "approved").put("is_certified", u.merchantCertified)

    /** A page of [list]; `has_more` tells whether another page follows. */
    private fun <T> page(list: List<T>, page: Int, size: Int = 10): Pair<List<T>, Boolean> {
        val from = (page.coerceAtLeast(1) - 1) * size
        return list.drop(from).take(size) to (list.size > from + size)
    }

    /** A shop's product as a result: it opens in the shop's own detail screen ("shopproduct"). */
    private fun productJson(p: ShopRoutes.Product): JSONObject = JSONObject().put("id", "shopproduct-${p.id}").put("type", "shopproduct")
        .put("title", p.nameZh).put("image_url", p.imageKeys.firstOrNull()?.let(s.files::urlOf) ?: JSONObject.NULL)
        .put("price", if (p.priceMode == "contact") "面议" else "R$ " + "%.2f".format(Locale.US, p.price).replace('.', ','))
        .put("meta", s.auth.users[p.owner]?.let { it.merchantName ?: it.nickname } ?: "")

    /**
     * Results of one search tab over [found] listings, shops' [products] and circle [moments] that match, and users
     * matching [q]: 商品 (goods) are the product listings, 店铺 (shop) the shops' products, 动态 (circle) the moments.
     */
    private fun results(tab: String, pageNo: Int, found: List<Listing>, products: List<ShopRoutes.Product>,
                        moments: List<CircleRoutes.Moment>, q: String): JSONObject {
        val users = if (q.isEmpty()) emptyList() else s.auth.users.values.filter { it.nickname.contains(q, true) }.sortedBy { it.id }
        val goods = found.filter { it.type == "product" }
        fun feed(list: List<Listing>) = jsonArray(list.map(::feedJson))
        return when (tab) {
            "all" -> {
                val (items, more) = page(found.filter { it.type != "product" }, pageNo)
                ok("users" to jsonArray(users.take(3).map(::userJson)), "goods" to feed(goods.take(4)),
                    "circle" to jsonArray(moments.take(3).map(s.circle::searchJson)), "items" to feed(items), "has_more" to more)
            }
            "goods" -> { val (items, more) = page(goods, pageNo); ok("items" to feed(items), "has_more" to more) }
            "shop" -> { val (items, more) = page(products, pageNo); ok("items" to jsonArray(items.map(::productJson)), "has_more" to more) }
            "circle" -> { val (items, more) = page(moments, pageNo); ok("items" to jsonArray(items.map(s.circle::searchJson)), "has_more" to more) }
            "users" -> { val (items, more) = page(users, pageNo); ok("items" to jsonArray(items.map(::userJson)), "has_more" to more) }
            else -> ok("items" to jsonArray(emptyList()), "has_more" to false)
        }
    }

    fun register() {
        seed()
        s.route("/api/v1/app-home-config.php") { _ ->
            ok("banners" to jsonArray(banners), "grid_items" to jsonArray(gridItems),
                "profile_banner" to JSONObject().put("icon_url", s.files.urlOf("banner/2.png")).put("target", "native:invite"))
        }
        // The cursor is the id of the last listing sent; newest listings come first.
        s.route("/api/v1/app-home-feed.php") { r ->
            val limit = r.int("limit", 20).coerceIn(1, 50)
            val after = r.str("cursor").toIntOrNull()
            val all = listings.sortedByDescending { it.id }
            val rest = if (after == null) all else all.filter { it.id < after }
            val items = rest.take(limit)
            val more = rest.size > limit
            ok("items" to jsonArray(items.map(::feedJson)), "next_cursor" to (if (more) items.last().id.toString() else null),
                "has_more" to more, "refresh_time" to System.currentTimeMillis() / 1000)
        }
        for ((path, types) in listOf("classified" to setOf("classified"), "demand" to setOf("demand"), "product" to setOf("product"))) {
            s.route("/api/v1/app-$path-detail.php") { r ->
                val l = listings.firstOrNull { it.id == r.int("id") && it.type in types }
                    // A post still waiting for review is no listing yet: only its owner opens it.
                    ?: s.publish.posts[r.int("id")]?.takeIf { it.type in types && it.ownerId == r.userId }?.let(s.publish::listing)
                    ?: fail("信息不存在或已下架", 404)
                l.views++
                ok("item" to detailJson(l))
            }
        }
        val search = "/api/v1/app-search.php"
        s.route(search, "hot") { _ ->
            val hot = searchCounts.entries.sortedByDescending { it.value }.map { it.key }.take(10)
            ok("words" to jsonArray(hot.ifEmpty { listings.map { it.title.substringBefore(' ') }.distinct().take(6) }))
        }
        s.route(search, "suggest") { r ->
            val q = r.str("q").trim()
            val items = if (q.isEmpty()) emptyList() else listings.filter { it.title.contains(q, true) }.take(6).map {
                JSONObject().put("kind", it.type).put("id", it.id).put("text", it.title).put("sub", it.price ?: JSONObject.NULL)
            } + s.auth.users.values.filter { it.nickname.contains(q, true) }.take(3).map {
                JSONObject().put("kind", "user").put("id", it.id).put("text", it.nickname).put("sub", JSONObject.NULL)
            }
            ok("suggestions" to jsonArray(items))
        }
        s.route(search, "search") { r ->
            val q = r.str("q").trim()
            if (q.isEmpty()) fail("请输入搜索内容")
            val tab = r.param("tab") ?: "all"
            val pageNo = r.int("page", 1)
            if (tab == "all" && pageNo == 1) searchCounts.merge(q, 1, Int::plus)
            results(tab, pageNo, listings.filter { it.title.contains(q, true) || it.description.contains(q, true) }.sortedByDescending { it.id },
                s.shop.onSale().filter { p -> listOfNotNull(p.nameZh, p.namePt, p.description).any { it.contains(q, true) } }.sortedByDescending { it.id },
                s.circle.moments.filter { it.content.contains(q, true) && s.circle.visible(it, r.userId, null) }.sortedByDescending { it.id }, q)
        }
        // POST toggles a block on user_id; GET lists the signed-in user's blocked users.
        s.route("/api/v1/app-block.php") { r ->
            val me = r.user()
            val mine = blocks.getOrPut(me) { ConcurrentHashMap.newKeySet() }
            if (r.method == "GET") {
                val (items, more) = page(mine.sorted().mapNotNull { s.auth.users[it] }, r.int("page", 1), 20)
                return@route ok("items" to jsonArray(items.map(::userJson)), "has_more" to more)
            }
            val target = r.int("user_id")
            if (target == me) fail("不能拉黑自己")
            if (s.auth.users[target] == null) fail("用户不存在")
            val blocked = if (target in mine) { mine.remove(target); false } else { mine.add(target); true }
            ok("blocked" to blocked, "message" to if (blocked) "已拉黑，将不再看到对方的内容" else "已解除拉黑")
        }
        // Photo search ranks listings by how close their image's average colour is to the photo's.
        s.route("/api/v1/app-photo-search.php") { r ->
            val file = r.file("image")
            val token = r.form["token"]?.takeIf { it.isNotEmpty() }
            val rgb = file?.let { averageRgb(it.bytes) } ?: token?.let { photoTokens[it] } ?: fail("图片无法识别")
            val newToken = token ?: "ps${s.nextId()}"
            photoTokens[newToken] = rgb
            val q = r.form["q"].orEmpty().trim()
            val found = listings.filter { distance(it.rgb, rgb) <= 60 && (q.isEmpty() || it.title.contains(q, true)) }
                .sortedBy { distance(it.rgb, rgb) }
            val products = s.shop.onSale().filter { p ->
                p.imageKeys.firstOrNull()?.let { s.files.stored[it] }?.let(::averageRgb)?.let { distance(it, rgb) <= 60 } == true &&
                    (q.isEmpty() || p.nameZh.contains(q, true))
            }
            results(r.form["tab"] ?: "all", r.form["page"]?.toIntOrNull() ?: 1, found, products, emptyList(), q)
                .put("token", newToken).put("notice", if (found.isEmpty()) "没有找到相似的商品" else "为你找到 ${found.size} 个相似结果")
        }
    }
}
