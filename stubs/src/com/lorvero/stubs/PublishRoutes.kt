/* Stub backend (see StubServer.kt): publish scenes, nav, options and form schemas, classified/demand create and media bind (pending ones show in ProfileRoutes’ my posts), scene channel lists. */
package com.lorvero.stubs

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

class PublishRoutes(private val s: StubServer) {
    /** One published classified or demand; [attrs] holds the form's fields (position, job_type, estado, lt …). */
    class Post(val id: Int, val type: String, val module: String, val ownerId: Int, val scene: String, val direction: String,
               val title: String, val price: String?, val description: String, val attrs: Map<String, String>, val status: String) {
        var media: List<String> = emptyList()
        val createdAt: String = java.time.LocalDateTime.now().withNano(0).toString().replace('T', ' ')
    }

    val posts = ConcurrentHashMap<Int, Post>()
    private val pageSize = 10

    private val scenes = JSONArray()
    private val nav = JSONArray()
    private val options = JSONObject()
    private val forms = HashMap<String, JSONObject>()

    private fun cat(id: Int, slug: String, name: String) = JSONObject().put("id", id).put("slug", slug).put("name_zh", name)
    private fun field(name: String, label: String, type: String, vararg extra: Pair<String, Any>) =
        JSONObject().put("name", name).put("label", label).put("type", type).also { f -> extra.forEach { f.put(it.first, it.second) } }
    private fun obj(vararg p: Pair<String, String>) = JSONObject().also { o -> p.forEach { o.put(it.first, it.second) } }

    /** The channel module a scene's posts are listed under. */
    private fun moduleOf(scene: String, direction: String) = when (scene) {
        "job" -> "jobs"; "housing" -> "housing"; "service" -> "services"; "second_hand" -> "secondhand"
        else -> if (direction == "offer") "supply" else "buying"
    }

    private fun setup() {
        fun scene(id: Int, slug: String, name: String, offer: String, wanted: String, vararg extra: Pair<String, Any>) =
            scenes.put(JSONObject().put("id", id).put("slug", slug).put("name_zh", name).put("color_from", "#FF7A45")
                .put("color_to", "#F5222D").put("offer_label", offer).put("wanted_label", wanted).put("categories", JSONArray())
                .also { o -> extra.forEach { o.put(it.first, it.second) } })
        scene(1, "second_hand", "二手闲置", "我要卖", "我想买")
        scene(2, "product", "商品", "上架商品", "求购商品", "offer_merchant_only" to true)
        scene(3, "job", "招聘求职", "招聘", "求职")
        scene(4, "housing", "房产", "出租/出售", "求租/求购", "categories" to JSONArray()
            .put(cat(41, "apartment", "公寓")).put(cat(42, "house", "住宅")).put(cat(43, "shop", "商铺")))
        scene(5, "service", "生活服务", "提供服务", "找服务", "wanted_enabled" to false)
        nav.put(JSONObject().put("title", "常用").put("items", JSONArray()
            .put(obj("label" to "卖闲置", "icon" to "bi-cart", "scene" to "second_hand", "direction" to "offer"))
            .put(obj("label" to "发招聘", "icon" to "bi-briefcase", "scene" to "job", "direction" to "offer"))
            .put(obj("label" to "出租房屋", "icon" to "bi-house", "scene" to "housing", "direction" to "offer"))))
        options.put("job_groups", JSONArray()
            .put(JSONObject().put("slug", "restaurant").put("label", "餐饮").put("items", jsonArray(listOf("厨师", "服务员", "收银员"))))
            .put(JSONObject().put("slug", "office").put("label", "办公室").put("items", jsonArray(listOf("会计", "翻译", "文员")))))
        options.put("service_groups", JSONArray()
            .put(JSONObject().put("slug", "moving").put("label", "搬家运输").put("items", jsonArray(listOf("搬家", "货车出租"))))
            .put(JSONObject().put("slug", "home").put("label", "家政").put("items", jsonArray(listOf("保洁", "保姆")))))
        options.put("item_types", JSONArray()
            .put(JSONObject().put("id", 10).put("slug", "digital").put("name_zh", "数码").put("children", JSONArray()
                .put(cat(11, "phone", "手机")).put(cat(12, "laptop", "笔记本"))))
            .put(JSONObject().put("id", 20).put("slug", "vehicles").put("name_zh", "车辆").put("children", JSONArray()
                .put(cat(21, "car", "汽车")).put(cat(22, "motorcycle", "摩托车")))))
        options.put("brands", JSONArray().put(JSONObject().put("id", 1).put("item_type_id", 11).put("name", "Apple").put("name_zh", "苹果"))
            .put(JSONObject().put("id", 2).put("item_type_id", 21).put("name", "Toyota").put("name_zh", "丰田")))
        options.put("models", JSONArray().put(JSONObject().put("brand_id", 2).put("name", "Corolla")))
        options.put("product_categories", JSONArray().put(JSONObject().put("id", 1).put("parent_id", JSONObject.NULL).put("name_zh", "食品"))
            .put(JSONObject().put("id", 2).put("parent_id", 1).put("name_zh", "调味品")))
        val estado = field("estado", "所在州", "select", "options" to JSONObject().put("SP", "圣保罗州").put("RJ", "里约州"))
        forms["second_hand"] = JSONObject().put("price_label", "价格").put("max_images", 9).put("fields", JSONArray()
            .put(field("condition", "成色", "select", "options" to obj("1_new" to "全新", "2_like_new" to "九成新", "3_used" to "有使用痕迹")))
            .put(field("brand", "品牌", "brand"))
            .put(field("mileage", "里程(km)", "number", "show_for_vehicle" to true))
            .put(field("year", "年份", "number", "show_for_car" to true)).put(estado))
        forms["job"] = JSONObject().put("price_label", "薪资").put("fields", JSONArray()
            .put(field("position", "职位", "job_position"))
            .put(field("job_type", "工作类型", "select", "options" to obj("full_time" to "全职", "part_time" to "兼职")))
            .put(field("company_type", "公司类型", "select", "options" to obj("restaurant" to "餐饮", "cn_company" to "中企", "retail" to "零售")))
            .put(estado))
        forms["housing"] = JSONObject().put("listing_types", obj("rent" to "出租", "sale" to "出售", "transfer" to "转让"))
            .put("price_label_by_lt", obj("rent" to "月租", "sale" to "售价", "transfer" to "转让费"))
            .put("fields", JSONArray().put(field("area", "面积(㎡)", "number"))
                .put(field("rooms", "户型", "select", "options" to obj("1" to "一室", "2" to "两室", "3" to "三室及以上"),
                    "show_for_cat" to jsonArray(listOf("apartment", "house")))).put(estado))
        forms["service"] = JSONObject().put("fields", JSONArray().put(field("service_type", "服务类型", "service_type")).put(estado))
    }

    private fun objects(a: JSONArray?) = (0 until (a?.length() ?: 0)).map { a!!.getJSONObject(it) }
    /** The entry of [list] whose id is the post's [value], e.g. a category by `category_id`. */
    private fun byId(list: List<JSONObject>, value: String?) = list.firstOrNull { "${it.getInt("id")}" == value }
    private fun sceneOf(p: Post) = objects(scenes).firstOrNull { it.getString("slug") == p.scene }

    /** The scene category (e.g. housing's 公寓) that [p] was published under. */
    private fun categoryOf(p: Post) = byId(objects(sceneOf(p)?.getJSONArray("categories")), p.attrs["category_id"])

    /** The `item_types` group and its child (the item type) that [p] was published as. */
    private fun itemTypeOf(p: Post) = objects(options.getJSONArray("item_types"))
        .firstNotNullOfOrNull { g -> byId(objects(g.getJSONArray("children")), p.attrs["item_type_id"])?.let { g to it } }

    /** The items of the option group [slug] in [groups] (`job_groups` or `service_groups`). */
    private fun groupItems(groups: String, slug: String): List<String> = objects(options.getJSONArray(groups))
        .firstOrNull { it.getString("slug") == slug }?.getJSONArray("items")?.let { a -> (0 until a.length()).map { a.getString(it) } }.orEmpty()

    /** Whether [p] passes the channel filter [k] = [v]; groups and categories are looked up in the option trees. */
    private fun matches(p: Post, k: String, v: String): Boolean = when (k) {
        "direction" -> p.direction == v
        "cats" -> categoryOf(p)?.getString("slug") in v.split(',')
        "lt" -> p.attrs["listing_type"] == v
        "item_group" -> itemTypeOf(p)?.first?.getString("slug") == v
        "position_group" -> p.attrs["position"] in groupItems("job_groups", v)
        "service_group" -> p.attrs["service_type"] in groupItems("service_groups", v)
        else -> p.attrs[k] == v
    }

    /** The post's attributes under the labels its form showed them with, each value as the option's label or name. */
    private fun labelled(p: Post): List<Pair<String, String>> {
        val form = forms[p.scene]
        val type = listOfNotNull(p.attrs["listing_type"]?.let { form?.optJSONObject("listing_types")?.optString(it)?.ifEmpty { null } ?: it },
            categoryOf(p)?.getString("name_zh")).joinToString(" · ")
        val named = listOf("类型" to type, "物品类型" to itemTypeOf(p)?.second?.getString("name_zh"),
            "商品分类" to byId(objects(options.getJSONArray("product_categories")), p.attrs["product_category_id"])?.getString("name_zh"),
            "数量" to p.attrs["quantity"])
        val fields = objects(form?.optJSONArray("fields")).map { f ->
            f.getString("label") to p.attrs[f.getString("name")]?.let { v -> f.optJSONObject("options")?.optString(v)?.ifEmpty { null } ?: v }
        }
        return (named + fields + ("有效期" to p.attrs["duration"]?.let { "${it}天" }))
            .mapNotNull { (label, value) -> value?.takeIf { it.isNotBlank() }?.let { label to it } }
    }

    /** The listing [p] shows as: on the home feed once active, and to its owner while it waits for review. */
    fun listing(p: Post) = HomeRoutes.Listing(p.id, p.type, p.title, shownPrice(p),
        p.description, sideOf(p), sceneOf(p)?.getString("name_zh") ?: p.scene,
        p.media.firstOrNull() ?: "", p.ownerId, null, labelled(p), p.createdAt)

    /** The price as listings show it ("R$ 2300"), or null when the post gives none. */
    fun shownPrice(p: Post) = p.price?.takeIf { it.isNotBlank() }?.let { "R$ $it" }

    /** What [p] offers or seeks, named as the forms and channel tabs do: housing by its listing type, a job 招聘/求职. */
    private fun sideOf(p: Post): String {
        val (offer, wanted) = sides[if (p.scene == "housing") p.attrs["listing_type"] else p.scene] ?: ("出售" to "求购")
        return if (p.direction == "offer") offer else wanted
    }
    private val sides = mapOf("rent" to ("出租" to "求租"), "sale" to ("出售" to "求购"), "transfer" to ("转让" to "求接手"), "job" to ("招聘" to "求职"))

    /** Posts shown to others are active ones; they also become home listings so they open in detail. */
    private fun publishToHome(p: Post) {
        s.home.listings += listing(p)
    }

    private fun listed(p: Post): JSONObject {
        val home = s.home.listings.firstOrNull { it.id == p.id }
        return if (home != null) s.home.feedJson(home) else JSONObject().put("id", "${p.type}-${p.id}").put("type", p.type)
            .put("title", p.title).put("image_url", p.media.firstOrNull()?.let { s.files.urlOf(it) } ?: JSONObject.NULL)
            .put("price", p.price ?: JSONObject.NULL).put("meta", p.scene).put("time", p.createdAt.substringBefore(' '))
    }

    /** The account a post is made for: the caller, or with `publish_as` (operators only) the chosen user. */
    private fun owner(r: Req): Int {
        val me = r.user()
        val asId = r.param("publish_as")?.toIntOrNull() ?: return me
        if (s.auth.users[me]?.isOperator != true) fail("无权代发")
        if (s.auth.users[asId] == null) fail("用户不存在")
        return asId
    }

    private fun create(type: String, idField: String): Handler = { r ->
        if (r.method == "PATCH") {
            val me = r.user()
            val p = posts[r.int(idField)]?.takeIf { it.type == type } ?: fail("信息不存在")
            if (p.ownerId != me && s.auth.users[me]?.isOperator != true) fail("无权操作")
            val media = r.json.optJSONArray("media") ?: fail("缺少 media")
            val keys = (0 until media.length()).map { media.getJSONObject(it).getString("ossKey") }
            if (keys.any { !s.files.stored.containsKey(it) }) fail("媒体未上传")
            p.media = keys
            s.home.listings.removeIf { it.id == p.id }
            if (p.status == "active") publishToHome(p)
            ok()
        } else {
            val owner = owner(r)
            val title = r.str("title").trim().ifEmpty { fail("请填写标题") }
            val scene = r.need("scene"); val direction = r.param("direction") ?: "offer"
            val skip = setOf("scene", "direction", "title", "description", "price", "budget", "publish_as")
            val attrs = r.json.keys().asSequence().filter { it !in skip }.associateWith { r.json.get(it).toString() }
            // Approved merchants publish at once; everyone else's posts wait for review.
            val status = if (s.auth.users[owner]?.merchantStatus == "approved") "active" else "pending"
            val p = Post(s.nextId(), type, moduleOf(scene, direction), owner, scene, direction, title,
                r.param("price") ?: r.param("budget"), r.str("description"), attrs, status)
            posts[p.id] = p
            if (status == "active") publishToHome(p)
            ok(idField to p.id, "final_status" to status)
        }
    }

    /** A seeded post of another user, published at once. */
    fun seedPost(owner: Int, scene: String, direction: String, title: String, attrs: Map<String, String>, type: String = "classified") =
        Post(s.nextId(), type, moduleOf(scene, direction), owner, scene, direction, title, null, "$title，详情请私聊。", attrs, "active")
            .also { posts[it.id] = it; publishToHome(it) }

    fun register() {
        setup()
        val boss = s.auth.createUser("hr.wang@lorvero.test", "secret1", "王老板")
        // An operator, who may publish as another user (选择发布身份).
        s.auth.createUser("operator@lorvero.test", "secret1", "运营小周").isOperator = true
        for (i in 1..12) seedPost(boss.id, "job", "offer", "餐厅招聘厨师 $i",
            mapOf("position" to "厨师", "job_type" to if (i % 2 == 0) "part_time" else "full_time",
                "company_type" to "restaurant", "estado" to if (i % 3 == 0) "RJ" else "SP"))
        seedPost(boss.id, "job", "wanted", "求职：会计", mapOf("position" to "会计", "estado" to "SP"))
        seedPost(boss.id, "housing", "offer", "保利斯塔大道公寓出租", mapOf("listing_type" to "rent", "category_id" to "41", "estado" to "SP"))

        s.route("/api/v1/app-publish-scenes.php") { _ -> ok("scenes" to scenes) }
        s.route("/api/v1/app-publish-nav.php") { _ -> ok("groups" to nav) }
        s.route("/api/v1/app-publish-options.php") { _ -> options.put("success", true) }
        s.route("/api/v1/app-publish-form.php") { r ->
            val f = forms[r.need("scene")] ?: fail("该场景暂无表单")
            JSONObject(f.toString()).put("success", true)
        }
        s.route("/api/v1/app-classified.php", h = create("classified", "classified_id"))
        s.route("/api/v1/app-demand.php", h = create("demand", "demand_id"))
        // A channel: one module's active posts, narrowed by every other parameter the post carries.
        s.route("/api/v1/app-channel-feed.php") { r ->
            val module = r.need("module")
            val q = r.str("q").trim()
            val filters = r.query.filterKeys { it !in setOf("module", "cursor", "q", "limit") }
            val after = r.str("cursor").toIntOrNull()
            val found = posts.values.filter { p ->
                p.status == "active" && p.module == module && (q.isEmpty() || p.title.contains(q)) &&
                    (after == null || p.id < after) && filters.all { (k, v) -> matches(p, k, v) }
            }.sortedByDescending { it.id }
            val items = found.take(pageSize)
            val more = found.size > pageSize
            ok("items" to jsonArray(items.map { listed(it) }), "next_cursor" to (if (more) items.last().id.toString() else null),
                "has_more" to more)
        }
    }
}
