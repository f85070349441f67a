/*
 * Wraps the shop product endpoints for listing, detail, publishing, editing and image upload;
 * every call parses the response with org.json and turns a false or missing success flag into
 * ShopError. Catalog reads go through myList, userProducts and detail, which share the
 * JSON-to-model helpers parseCard, strs, cards and objs. Writes build a JSON body with an action
 * field and most go through post, which checks success and discards the rest of the response. To
 * publish with images, first upload each one with uploadImage or uploadJpeg, then put the returned
 * ossKey values in PublishFields.imageKeys before calling publish, update or publishBatch.
 */
package com.lorvero.lorvero.ui.shop

import android.content.Context
import android.net.Uri
import com.lorvero.lorvero.Graph
import com.lorvero.lorvero.core.ImageCompress
import com.lorvero.lorvero.core.str
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/**
 * 商店管理 API（api/v1/app-shop-products.php 等）。
 */
object ShopManageApi {

    /**
     * Carries either the server's message field or a fixed fallback text, so callers can show
     * getMessage directly.
     */
    class ShopError(message: String) : Exception(message)

    /**
     * Shared by listing, state changes, categories, AI fill and publishing; each request is routed
     * by its action field.
     */
    private const val PATH = "/api/v1/app-shop-products.php"

    /** OSS PUT 专用：连接超时 + 写超时 */
    private val ossHttp: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()

    /**
     * Missing keys fall back to defaults: price 0.0, priceMode "fixed", status "active",
     * qjtVisible true, and 0 for the integer fields.
     */
    internal fun parseCard(o: JSONObject) = ShopProductCard(
        id = o.optInt("id"),
        nameZh = o.optString("name_zh"),
        image = str(o, "image"),
        price = o.optDouble("price", 0.0),
        priceMode = o.optString("price_mode", "fixed"),
        modelNo = str(o, "model_no"),
        packQty = o.optInt("pack_qty"),
        packUnit = str(o, "pack_unit"),
        packOuter = str(o, "pack_outer"),
        saleCount = o.optInt("sale_count"),
        status = o.optString("status", "active"),
        categoryId = o.optInt("category_id"),
        qjtVisible = o.optBoolean("qjt_visible", true),
        images = strs(o.optJSONArray("images")),
        imageKeys = strs(o.optJSONArray("image_keys")),
        description = str(o, "description"),
        stockStatus = str(o, "stock_status"),
    )

    /**
     * When arr is null the range is empty, so the !! is never reached; entries that are missing or
     * non-string are read through optString.
     */
    internal fun strs(arr: org.json.JSONArray?): List<String> =
        (0 until (arr?.length() ?: 0)).map { arr!!.optString(it) }

    /**
     * Entries that are not JSON objects are dropped, so the result can be shorter than the array.
     */
    private fun cards(arr: org.json.JSONArray?): List<ShopProductCard> =
        (0 until (arr?.length() ?: 0)).mapNotNull { arr?.optJSONObject(it) }.map(::parseCard)

    /** GET action=my_list —— 商品列表（含 counts + category_counts） */
    suspend fun myList(status: String, categoryId: Int, page: Int, token: String): ShopManagePage {
        // status and page go into the query unencoded, so they must already be URL-safe.
        var q = "?action=my_list&status=$status&page=$page"
        // A categoryId of 0 or less leaves the filter out; e.g. status=active, categoryId=0,
        // page=2 gives "?action=my_list&status=active&page=2".
        if (categoryId > 0) q += "&category_id=$categoryId"
        // The JSONObject constructor throws JSONException if the body is not a JSON object, before
        // the success check.
        val o = JSONObject(Graph.api.get("$PATH$q", token))
        if (!o.optBoolean("success")) throw ShopError(o.optString("message", "加载失败"))
        // If counts is absent, the active, inactive and deleted counts all become 0; if
        // qjt_shop_visible is absent, shopVisible defaults to true.
        val c = o.optJSONObject("counts")
        val catArr = o.optJSONArray("category_counts")
        return ShopManagePage(
            items = cards(o.optJSONArray("items")),
            hasMore = o.optBoolean("has_more"),
            activeCount = c?.optInt("active") ?: 0,
            inactiveCount = c?.optInt("inactive") ?: 0,
            deletedCount = c?.optInt("deleted") ?: 0,
            categoryCounts = (0 until (catArr?.length() ?: 0)).mapNotNull { catArr?.optJSONObject(it) }
                .map { ShopCategoryCount(it.optInt("id"), it.optString("name_zh"), it.optInt("count")) },
            shopVisible = o.optBoolean("qjt_shop_visible", true),
        )
    }

    /** POST JSON；success=false 时抛 ShopError */
    private suspend fun post(body: JSONObject, token: String, failMsg: String) {
        // Only the success flag is read; any other data in the response is ignored.
        val o = JSONObject(Graph.api.postJson(PATH, body.toString(), token))
        if (!o.optBoolean("success")) throw ShopError(o.optString("message", failMsg))
    }

    suspend fun toggle(id: Int, token: String) =
        post(JSONObject().put("action", "toggle").put("id", id), token, "操作失败")
    suspend fun delete(id: Int, token: String) =
        post(JSONObject().put("action", "delete").put("id", id), token, "删除失败")
    /**
     * The value of to is passed through unchanged as the state to restore into.
     */
    suspend fun restore(id: Int, to: String, token: String) =
        post(JSONObject().put("action", "restore").put("id", id).put("to", to), token, "恢复失败")
    /**
     * Visibility is sent as the integer 1 or 0, not as a JSON boolean.
     */
    suspend fun qjtToggle(id: Int, visible: Boolean, token: String) = post(
        JSONObject().put("action", "qjt_toggle").put("id", id).put("qjt_visible", if (visible) 1 else 0),
        token,
        "操作失败",
    )

    // ===== 对外展示 user-products（不带 token）=====
    // user-products 返回 categories 而非 category_counts，直接解析。

    private fun parseCategory(o: JSONObject) = ShopCategory(
        id = o.optInt("id"), nameZh = o.optString("name_zh"),
        namePt = str(o, "name_pt"), productCount = o.optInt("product_count"),
    )

    /**
     * Passes no token and calls a separate endpoint; by default it sorts by "composite" and
     * returns page 1 of all categories.
     */
    suspend fun userProducts(
        userId: Int, sort: String = "composite", categoryId: Int = 0, page: Int = 1,
    ): ShopShowcasePage {
        // Built without the leading "?", which is added when the URL is assembled below.
        var q = "action=list&id=$userId&sort=$sort&page=$page"
        if (categoryId > 0) q += "&category_id=$categoryId"
        val o = JSONObject(Graph.api.get("/api/v1/app-user-products.php?$q"))
        if (!o.optBoolean("success")) throw ShopError(o.optString("message", "加载失败"))
        val catArr = o.optJSONArray("categories")
        return ShopShowcasePage(
            items = cards(o.optJSONArray("items")),
            categories = (0 until (catArr?.length() ?: 0)).mapNotNull { catArr?.optJSONObject(it) }.map(::parseCategory),
            hasMore = o.optBoolean("has_more"),
        )
    }

    /**
     * A null token is passed through to the request as is; the call fails unless success is true
     * and both product and merchant objects are present.
     */
    suspend fun detail(productId: Int, token: String?): Pair<ShopProductDetail, ShopMerchantInfo> {
        val o = JSONObject(Graph.api.get("/api/v1/app-shop-product-detail.php?id=$productId", token))
        val p = o.optJSONObject("product")
        val m = o.optJSONObject("merchant")
        if (!o.optBoolean("success") || p == null || m == null) {
            throw ShopError(o.optString("message", "商品不存在或已下架"))
        }
        // SKU entries that are not objects are skipped; a missing SKU price becomes 0.0.
        val skus = objs(p.optJSONArray("skus")).map {
            ShopSku(it.optInt("id"), it.optString("name"), it.optDouble("price", 0.0), str(it, "stock_status"))
        }
        // isNull is true both when original_price is absent and when it is JSON null, so
        // originalPrice is null in either case rather than 0.
        val product = ShopProductDetail(
            id = p.optInt("id"), nameZh = p.optString("name_zh"), namePt = str(p, "name_pt"),
            images = strs(p.optJSONArray("images")),
            price = p.optDouble("price", 0.0), priceMode = p.optString("price_mode", "fixed"),
            originalPrice = if (p.isNull("original_price")) null else p.optDouble("original_price"),
            modelNo = str(p, "model_no"), packQty = p.optInt("pack_qty"),
            packUnit = str(p, "pack_unit"), packOuter = str(p, "pack_outer"),
            brand = str(p, "brand"), description = str(p, "description"),
            stockStatus = str(p, "stock_status"), saleCount = p.optInt("sale_count"),
            skus = skus, isFavorited = p.optBoolean("is_favorited"),
        )
        val merchant = ShopMerchantInfo(
            userId = m.optInt("user_id"), name = m.optString("name"), logoUrl = str(m, "logo_url"),
            certified = m.optBoolean("certified"), city = str(m, "city"), state = str(m, "state"),
        )
        return product to merchant
    }

    /**
     * Same filtering as cards but returns the raw objects, for callers that build other models.
     */
    private fun objs(arr: org.json.JSONArray?): List<JSONObject> =
        (0 until (arr?.length() ?: 0)).mapNotNull { arr?.optJSONObject(it) }

    // ===== 发品分类 + 分类新建 =====

    /** 品类列表（action=categories）。 */
    suspend fun myCategories(token: String): List<ShopCategory> {
        val o = JSONObject(Graph.api.get("$PATH?action=categories", token))
        // The server message is not used here; any failure shows the fixed text.
        if (!o.optBoolean("success")) throw ShopError("加载失败")
        // categories 返回 product_count（与 user-products 同款字段），复用 parseCategory
        return objs(o.optJSONArray("categories")).map(::parseCategory)
    }

    /** 新品类创建（category_create）；响应只读 id。 */
    suspend fun categoryCreate(name: String, token: String): Int {
        // The request is built inline instead of through post because the new id has to be read
        // from the response.
        val o = JSONObject(Graph.api.postJson(PATH,
            JSONObject().put("action", "category_create").put("name_zh", name).toString(), token))
        val id = o.optInt("id")
        // A response with success true but a missing or non-positive id also throws, so a returned
        // id is always greater than 0.
        if (!o.optBoolean("success") || id <= 0) throw ShopError(o.optString("message", "创建失败"))
        return id
    }

    // ===== 发品表单 =====

    data class AiFillResult(
        val isProduct: Boolean?,
        val nameZh: String?, val namePt: String?, val description: String?,
        val modelNo: String?, val price: Double?, val packQty: Int?,
        val packUnit: String?, val packOuter: String?,
    )

    /** AI 识图（ai_fill）。 */
    suspend fun aiFill(imageKey: String, token: String): AiFillResult {
        val o = JSONObject(Graph.api.postJson(PATH,
            JSONObject().put("action", "ai_fill").put("image_key", imageKey).toString(), token))
        /**
         * On success every field is read from the top level of the response.
         */
        if (!o.optBoolean("success")) throw ShopError(o.optString("message", "AI 识图失败，请重试"))
        /**
         * isProduct is null only when the key is absent; price and packQty are null when absent or
         * JSON null, so "no suggestion" is kept apart from 0.
         */
        return AiFillResult(
            isProduct = if (o.has("is_product")) o.optBoolean("is_product") else null,
            nameZh = str(o, "name_zh"), namePt = str(o, "name_pt"), description = str(o, "description"),
            modelNo = str(o, "model_no"),
            price = if (o.isNull("price")) null else o.optDouble("price"),
            packQty = if (o.isNull("pack_qty")) null else o.optInt("pack_qty"),
            packUnit = str(o, "pack_unit"), packOuter = str(o, "pack_outer"))
    }

    /**
     * Holds the form as editable strings; price and packQty stay text until itemBody converts
     * them.
     */
    data class PublishFields(
        var nameZh: String = "", var namePt: String = "", var priceMode: String = "fixed", var price: String = "",
        var categoryId: Int = 0, var imageKeys: List<String> = emptyList(), var modelNo: String = "",
        var packQty: String = "", var packUnit: String = "pc", var packOuter: String = "cx",
        var description: String = "", var stockStatus: String = "in_stock",
    ) {
        /**
         * The price accepts a decimal comma: "12,50" becomes 12.5, and text that cannot be parsed
         * becomes 0.0; a packQty of "abc" becomes 0.
         */
        fun itemBody(): JSONObject = JSONObject()
            .put("name_zh", nameZh).put("price_mode", priceMode)
            .put("price", price.replace(",", ".").toDoubleOrNull() ?: 0.0)
            .put("category_id", categoryId).put("model_no", modelNo)
            .put("pack_qty", packQty.toIntOrNull() ?: 0).put("pack_unit", packUnit).put("pack_outer", packOuter)
            .put("description", description).put("stock_status", stockStatus)
            .apply {
                // name_pt and images are left out when empty, so the request has no such keys
                // rather than empty values.
                if (namePt.isNotEmpty()) put("name_pt", namePt)
                if (imageKeys.isNotEmpty()) put("images", JSONArray(imageKeys))
            }
    }

    /** 单品发布（publish）。 */
    suspend fun publish(f: PublishFields, token: String) =
        post(f.itemBody().put("action", "publish"), token, "发布失败，请重试")

    /** 编辑保存（update）。 */
    suspend fun update(id: Int, f: PublishFields, token: String) =
        post(f.itemBody().put("action", "update").put("id", id), token, "保存失败，请重试")

    /**
     * index is the position in the list given to publishBatch, and id is the new product id for
     * that entry.
     */
    data class BatchResultItem(val index: Int, val success: Boolean, val id: Int, val message: String?)

    /** 批量发布（publish_batch）；result 按条对应。 */
    suspend fun publishBatch(items: List<PublishFields>, token: String): List<BatchResultItem> {
        // All items go in one request, in list order, so a result's index maps back to
        // items[index].
        val o = JSONObject(Graph.api.postJson(PATH,
            JSONObject().put("action", "publish_batch")
                .put("items", JSONArray(items.map(PublishFields::itemBody))).toString(), token))
        // Only a whole-request failure throws; per-item failures come back as entries with success
        // false and their own message.
        if (!o.optBoolean("success")) throw ShopError(o.optString("message", "发布失败，请重试"))
        // Result entries that are not objects are dropped, so the list can have fewer entries than
        // items.
        return objs(o.optJSONArray("results")).map {
            BatchResultItem(it.optInt("index"), it.optBoolean("success"), it.optInt("id"), str(it, "message"))
        }
    }

    /**
     * 相册图：压缩 → oss-upload simple scope=shop_product → OSS PUT → 返回 ossKey。
     * 失败抛 ShopError。
     */
    suspend fun uploadImage(context: Context, uri: Uri, index: Int, token: String): String {
        // Compression runs on the IO dispatcher; only the first element of the returned pair, the
        // bytes, is used.
        val data = withContext(Dispatchers.IO) { ImageCompress.compress(context, uri) }
        val bytes = data?.first ?: throw ShopError("图片处理失败")
        return uploadJpeg(bytes, index, token)
    }

    /** 已压缩的 JPEG：签名 → OSS PUT → 返回 ossKey。 */
    suspend fun uploadJpeg(data: ByteArray, index: Int, token: String): String {
        // Asks the server for a signed upload; index only names the file, e.g. index 3 gives
        // "p3.jpg", and file_size is the byte count.
        val sign = JSONObject(Graph.api.postJson(OSS_PATH, JSONObject()
            .put("action", "simple").put("scope", "shop_product").put("filename", "p$index.jpg")
            .put("file_size", data.size).put("mime_type", "image/jpeg").toString(), token))
        if (!sign.optBoolean("success")) throw ShopError(sign.optString("message", "图片签名失败"))
        // Both putUrl and ossKey are required; if either is missing the upload is not attempted.
        val putUrl = str(sign, "putUrl") ?: throw ShopError("图片签名失败")
        val ossKey = str(sign, "ossKey") ?: throw ShopError("图片签名失败")
        // execute blocks the thread, so the PUT runs on the IO dispatcher; a network failure
        // throws IOException, not ShopError.
        withContext(Dispatchers.IO) {
            val req = Request.Builder().url(putUrl)
                .put(data.toRequestBody("image/jpeg".toMediaType())).build()
            // use closes the response; any status outside 200–299 throws with the code, e.g. 403
            // gives "图片上传失败(403)".
            ossHttp.newCall(req).execute().use { if (!it.isSuccessful) throw ShopError("图片上传失败(${it.code})") }
        }
        // Returns the storage key, not a URL; this key is what imageKeys and aiFill expect.
        return ossKey
    }

    private const val OSS_PATH = "/api/v1/oss-upload.php"
}
