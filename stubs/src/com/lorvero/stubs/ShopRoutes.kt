/* Stub backend (see StubServer.kt): shop products, categories, AI fill stand-in, product detail, favorites, user products. */
package com.lorvero.stubs

import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

class ShopRoutes(private val s: StubServer, private val merchants: MerchantRoutes? = null) {
    class Product(val id: Int, val owner: Int) {
        var nameZh = ""; var namePt: String? = null; var priceMode = "fixed"; var price = 0.0
        var categoryId = 0; var modelNo = ""; var packQty = 0; var packUnit = "pc"; var packOuter = "cx"
        var description = ""; var stockStatus = "in_stock"; var imageKeys: List<String> = emptyList()
        var status = "active"; var qjtVisible = true; var saleCount = 0
    }
    class Category(val id: Int, val owner: Int, val nameZh: String)

    val products = ConcurrentHashMap<Int, Product>()
    val categories = ConcurrentHashMap<Int, Category>()
    /** "userId:type:targetId" of every favorite. */
    val favorites: MutableSet<String> = ConcurrentHashMap.newKeySet()
    /** Users whose whole shop is hidden from other users. */
    val hiddenShops: MutableSet<Int> = ConcurrentHashMap.newKeySet()

    private val pageSize = 20
    private val path = "/api/v1/app-shop-products.php"

    private fun card(p: Product) = JSONObject().put("id", p.id).put("name_zh", p.nameZh)
        .put("image", p.imageKeys.firstOrNull()?.let { s.files.urlOf(it) } ?: JSONObject.NULL)
        .put("price", p.price).put("price_mode", p.priceMode).put("model_no", p.modelNo)
        .put("pack_qty", p.packQty).put("pack_unit", p.packUnit).put("pack_outer", p.packOuter)
        .put("sale_count", p.saleCount).put("status", p.status).put("category_id", p.categoryId)
        .put("qjt_visible", p.qjtVisible).put("images", jsonArray(p.imageKeys.map { s.files.urlOf(it) }))
        .put("image_keys", jsonArray(p.imageKeys)).put("description", p.description).put("stock_status", p.stockStatus)

    /** The products others see: on sale, shown on 侨聚通, in a shop that is not hidden. */
    fun onSale() = products.values.filter { it.status == "active" && it.qjtVisible && it.owner !in hiddenShops }

    private fun mine(r: Req, uid: Int): Product =
        products[r.int("id")]?.takeIf { it.owner == uid } ?: fail("商品不存在")

    private fun <T> page(list: List<T>, page: Int): Pair<List<T>, Boolean> {
        val from = (maxOf(page, 1) - 1) * pageSize
        return list.drop(from).take(pageSize) to (list.size > from + pageSize)
    }

    /** Checks and copies one ItemBody onto [p]; the error text names the first missing field. */
    private fun apply(p: Product, o: JSONObject, uid: Int) {
        val name = o.optString("name_zh").trim()
        if (name.isEmpty()) fail("请填写商品名称")
        val mode = o.optString("price_mode", "fixed")
        val price = o.optDouble("price", 0.0)
        if (mode == "fixed" && !(price > 0)) fail("请填写价格")
        val cat = o.optInt("category_id")
        if (cat > 0 && categories[cat]?.owner != uid) fail("分类不存在")
        val keys = (0 until (o.optJSONArray("images")?.length() ?: 0)).map { o.getJSONArray("images").getString(it) }
        if (keys.any { !s.files.stored.containsKey(it) }) fail("图片不存在")
        // A field the body leaves out (the app omits a blank name_pt) keeps its value.
        p.nameZh = name; if (o.has("name_pt")) p.namePt = o.optString("name_pt").ifEmpty { null }
        p.priceMode = mode
        p.price = if (mode == "contact") 0.0 else price; p.categoryId = cat
        p.modelNo = o.optString("model_no"); p.packQty = o.optInt("pack_qty")
        p.packUnit = o.optString("pack_unit", "pc"); p.packOuter = o.optString("pack_outer", "cx")
        p.description = o.optString("description"); p.stockStatus = o.optString("stock_status", "in_stock")
        if (o.has("images")) p.imageKeys = keys
    }

    private fun categoryJson(c: Category, count: Int) = JSONObject().put("id", c.id).put("name_zh", c.nameZh)
        .put("name_pt", JSONObject.NULL).put("product_count", count)

    fun register() {
        s.route(path, "my_list") { r ->
            val uid = r.user()
            val status = r.param("status") ?: "active"
            val cat = r.int("category_id")
            val own = products.values.filter { it.owner == uid }
            val inSegment = own.filter { it.status == status }
            val list = inSegment.filter { cat <= 0 || it.categoryId == cat }.sortedByDescending { it.id }
            val (items, more) = page(list, r.int("page", 1))
            val counts = JSONObject().put("active", own.count { it.status == "active" })
                .put("inactive", own.count { it.status == "inactive" }).put("deleted", own.count { it.status == "deleted" })
            val catCounts = categories.values.filter { it.owner == uid }.sortedBy { it.id }
                .map { c -> c to inSegment.count { it.categoryId == c.id } }.filter { it.second > 0 }
                .map { (c, n) -> JSONObject().put("id", c.id).put("name_zh", c.nameZh).put("count", n) }
            ok("items" to jsonArray(items.map(::card)), "has_more" to more, "counts" to counts,
                "category_counts" to jsonArray(catCounts), "qjt_shop_visible" to (uid !in hiddenShops))
        }
        s.route(path, "toggle") { r ->
            val p = mine(r, r.user())
            p.status = when (p.status) { "active" -> "inactive"; "inactive" -> "active"; else -> fail("已删除的商品请先恢复") }
            ok("status" to p.status)
        }
        s.route(path, "delete") { r ->
            val p = mine(r, r.user())
            if (p.status == "deleted") fail("商品已删除")
            p.status = "deleted"
            ok("status" to p.status)
        }
        s.route(path, "restore") { r ->
            val p = mine(r, r.user())
            if (p.status != "deleted") fail("商品未删除")
            p.status = when (r.param("to")) { "active" -> "active"; "inactive" -> "inactive"; else -> fail("恢复目标无效") }
            ok("status" to p.status)
        }
        s.route(path, "qjt_toggle") { r ->
            val p = mine(r, r.user())
            p.qjtVisible = r.bool("qjt_visible")
            ok("qjt_visible" to p.qjtVisible)
        }
        s.route(path, "categories") { r ->
            val uid = r.user()
            val list = categories.values.filter { it.owner == uid }.sortedBy { it.id }
                .map { c -> categoryJson(c, products.values.count { it.categoryId == c.id && it.status != "deleted" }) }
            ok("categories" to jsonArray(list))
        }
        s.route(path, "category_create") { r ->
            val uid = r.user()
            val name = r.str("name_zh").trim()
            if (name.isEmpty()) fail("请输入分类名")
            if (categories.values.any { it.owner == uid && it.nameZh == name }) fail("分类已存在")
            val c = Category(s.nextId(), uid, name)
            categories[c.id] = c
            ok("id" to c.id)
        }
        s.route(path, "ai_fill") { r ->
            r.user()
            // Stand-in for the image recognizer: an uploaded JPEG counts as a product, and the fields
            // are filled from the key's file name (the text the request carries).
            val key = r.need("image_key")
            val bytes = s.files.stored[key] ?: fail("图片不存在")
            val isJpeg = bytes.size > 2 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte()
            val stem = key.substringAfterLast('/').substringBeforeLast('.').substringAfter('-')
            if (!isJpeg) return@route ok("is_product" to false)
            ok("is_product" to true, "name_zh" to "商品 $stem", "name_pt" to "Produto $stem",
                "description" to "商品 $stem", "model_no" to stem.uppercase(), "price" to null,
                "pack_qty" to null, "pack_unit" to "pc", "pack_outer" to "cx")
        }
        s.route(path, "publish") { r ->
            val uid = r.user()
            val p = Product(s.nextId(), uid)
            apply(p, r.json, uid)
            products[p.id] = p
            ok("id" to p.id)
        }
        s.route(path, "update") { r ->
            val uid = r.user()
            val p = mine(r, uid)
            apply(p, r.json, uid)
            ok("id" to p.id)
        }
        s.route(path, "publish_batch") { r ->
            val uid = r.user()
            val items = r.json.optJSONArray("items") ?: fail("缺少 items")
            if (items.length() == 0) fail("没有要发布的商品")
            val results = JSONArray()
            for (i in 0 until items.length()) {
                val p = Product(s.nextId(), uid)
                val res = JSONObject().put("index", i)
                try {
                    apply(p, items.getJSONObject(i), uid)
                    products[p.id] = p
                    res.put("success", true).put("id", p.id)
                } catch (h: Halt) {
                    res.put("success", false).put("id", 0).put("message", (h.reply.body as JSONObject).optString("message"))
                }
                results.put(res)
            }
            ok("results" to results)
        }
        s.route("/api/v1/app-user-products.php", "list") { r ->
            val uid = r.int("id")
            val visible = onSale().filter { it.owner == uid }
            val cat = r.int("category_id")
            val sorted = visible.filter { cat <= 0 || it.categoryId == cat }.sortedByDescending { it.id }
            val (items, more) = page(sorted, r.int("page", 1))
            val cats = categories.values.filter { it.owner == uid }.sortedBy { it.id }
                .map { c -> c to visible.count { it.categoryId == c.id } }.filter { it.second > 0 }
                .map { (c, n) -> categoryJson(c, n) }
            ok("items" to jsonArray(items.map(::card)), "categories" to jsonArray(cats), "has_more" to more)
        }
        s.route("/api/v1/app-shop-product-detail.php") { r ->
            val p = products[r.int("id")]?.takeIf { it.status == "active" || it.owner == r.userId }
                ?: fail("商品不存在或已下架")
            val owner = s.auth.users[p.owner]
            val shop = merchants?.profiles?.get(p.owner)
            val product = JSONObject().put("id", p.id).put("name_zh", p.nameZh).put("name_pt", p.namePt ?: JSONObject.NULL)
                .put("images", jsonArray(p.imageKeys.map { s.files.urlOf(it) })).put("price", p.price)
                .put("price_mode", p.priceMode).put("original_price", JSONObject.NULL).put("model_no", p.modelNo)
                .put("pack_qty", p.packQty).put("pack_unit", p.packUnit).put("pack_outer", p.packOuter)
                .put("brand", JSONObject.NULL).put("description", p.description).put("stock_status", p.stockStatus)
                .put("sale_count", p.saleCount).put("skus", JSONArray())
                .put("is_favorited", r.userId?.let { "$it:market_product:${p.id}" in favorites } ?: false)
            val merchant = JSONObject().put("user_id", p.owner)
                .put("name", owner?.merchantName ?: owner?.nickname ?: "")
                .put("logo_url", shop?.optString("logo_url")?.ifEmpty { null } ?: owner?.avatar ?: JSONObject.NULL)
                .put("certified", owner?.merchantCertified ?: false)
                .put("city", shop?.optString("city") ?: JSONObject.NULL).put("state", shop?.optString("state") ?: JSONObject.NULL)
            ok("product" to product, "merchant" to merchant)
        }
        s.route("/api/v1/favorites.php") { r ->
            val uid = r.user()
            val type = r.need("type")
            val target = r.int("target_id")
            if (type == "market_product" && products[target] == null) fail("商品不存在")
            val key = "$uid:$type:$target"
            val on = if (favorites.remove(key)) false else favorites.add(key)
            ok("favorited" to on)
        }
    }
}
