/*
 * Wraps the forex backend endpoint: each call builds an action query string or a JSON body, sends
 * it through Graph.api, and turns the JSON reply into model objects through their parse functions.
 * Rate, history and Talk reads need no token or take an optional one, while alert management,
 * posting, liking and deleting take a login token. Attaching images to a post takes two steps:
 * uploadTalkImage returns one ossKey per image, and those keys then go into the images list of
 * talkPost.
 */
package com.lorvero.lorvero.ui.forex

import com.lorvero.lorvero.Graph
import com.lorvero.lorvero.core.str
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**  汇率 API 客户端。 */
object ForexService {

    /**
     * Every forex action is sent to this one path, and the operation is chosen by the action query
     * parameter.
     */
    private const val BASE = "/api/v1/app-forex.php"

    class ForexError(message: String) : Exception(message)

    /** OSS 直传 PUT 用的客户端。 */
    private val ossHttp = OkHttpClient.Builder()
        .connectTimeout(15, java.util.concurrent.TimeUnit.SECONDS)
        .writeTimeout(30, java.util.concurrent.TimeUnit.SECONDS)
        .build()

    /** success 缺省视为成功；为 false 时抛出服务端 message。 */
    private fun requireSuccess(o: JSONObject): JSONObject {
        /**
         * A reply with no success field passes, and only an explicit false throws, carrying the
         * server message or a default text.
         */
        if (!o.optBoolean("success", true)) throw ForexError(o.optString("message", "请求失败"))
        return o
    }

    /** 可用币种列表。 */
    suspend fun currencies(): List<FXCurrency> {
        val root = Graph.api.get("$BASE?action=currencies")
        val arr = JSONObject(root).optJSONArray("currencies") ?: JSONArray()
        // An array element that is not a JSON object is skipped by mapNotNull, and a missing
        // currencies array yields an empty list.
        return (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }.map { FXCurrency.parse(it) }
    }

    /** 批量行情。 */
    suspend fun quotes(base: String, source: String = "mid"): List<FXQuote> {
        val root = Graph.api.get("$BASE?action=quotes&base=$base&source=$source")
        val obj = JSONObject(root)
        // Unlike requireSuccess, this check uses the default false of optBoolean, so a reply that
        // lacks success is treated as a failure.
        if (!obj.optBoolean("success")) throw ForexError("加载失败")
        val arr = obj.optJSONArray("items") ?: JSONArray()
        return (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }.map { FXQuote.parse(it) }
    }

    /** 取单个品种对的报价（通过 amount=1 的换算）。 */
    suspend fun quote(from: String, to: String, source: String = "mid"): FXQuote {
        // A conversion of amount 1 gives the plain rate, so this one round trip stands in for a
        // single-pair quote.
        val r = convert(from, to, 1.0, source)
        if (!r.success || r.rate == null) throw ForexError("暂不支持该币种")
        // A missing changePct becomes 0.0, and updatedAt is passed through from the conversion
        // reply.
        return FXQuote(from, to, r.rate, 0.0, r.changePct ?: 0.0, r.updatedAt)
    }

    /** 换算。 */
    suspend fun convert(from: String, to: String, amount: Double, source: String = "mid"): FXConvertResp {
        val root = Graph.api.get("$BASE?action=convert&from=$from&to=$to&amount=$amount&source=$source")
        return FXConvertResp.parse(JSONObject(root))
    }

    /** 历史走势。 */
    suspend fun history(base: String, quotes: List<String>, range: String, source: String = "mid"): List<FXSeries> {
        // The quote codes are sent as one comma-separated parameter, so a list of USD and EUR
        // becomes quotes=USD,EUR.
        val q = quotes.joinToString(",")
        val root = Graph.api.get("$BASE?action=history&base=$base&quotes=$q&range=$range&source=$source")
        val arr = JSONObject(root).optJSONArray("series") ?: JSONArray()
        return (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }.map { FXSeries.parse(it) }
    }

    // ---- 提醒 CRUD（登录后）----

    suspend fun alerts(token: String): List<FXAlert> {
        val root = Graph.api.get("$BASE?action=alerts", token = token)
        val r = requireSuccess(JSONObject(root))
        val arr = r.optJSONArray("alerts") ?: JSONArray()
        return (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }.map { FXAlert.parse(it) }
    }

    suspend fun addAlert(token: String, base: String, quote: String, source: String,
                         cond: String, threshold: Double, repeatMode: String) {
        val body = JSONObject().apply {
            put("base", base); put("quote", quote); put("source", source); put("cond", cond)
            put("threshold", threshold); put("repeat_mode", repeatMode)
        }.toString()
        // The reply is discarded once it passes requireSuccess, so a false success flag surfaces
        // as a ForexError.
        requireSuccess(JSONObject(Graph.api.postJson("$BASE?action=alert_add", body, token)))
    }

    suspend fun toggleAlert(token: String, id: Int) {
        val body = JSONObject().put("id", id).toString()
        Graph.api.postJson("$BASE?action=alert_toggle", body, token)
    }

    suspend fun deleteAlert(token: String, id: Int) {
        val body = JSONObject().put("id", id).toString()
        Graph.api.postJson("$BASE?action=alert_delete", body, token)
    }

    // ---- Talk 帖子 ----

    /** 帖子列表。@return (帖子, hasMore) */
    suspend fun talkList(page: Int, token: String?): Pair<List<FXPost>, Boolean> {
        val root = Graph.api.get("$BASE?action=talk_list&page=$page", token = token)
        val o = JSONObject(root)
        val arr = o.optJSONArray("items") ?: JSONArray()
        val list = (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }.map { FXPost.parse(it) }
        // A reply without has_more gives false, which tells the caller there are no further pages.
        return list to o.optBoolean("has_more")
    }

    /** 发帖（登录后）。images 为已上传的 ossKey 列表（先 [uploadTalkImage]）。 */
    suspend fun talkPost(token: String, content: String, base: String, quote: String,
                         source: String, images: List<String> = emptyList()) {
        val body = JSONObject().apply {
            put("content", content); put("base", base); put("quote", quote); put("source", source)
            // The images list must already hold the ossKeys returned by uploadTalkImage, and an
            // empty list is sent as an empty JSON array.
            put("images", JSONArray(images))
        }.toString()
        requireSuccess(JSONObject(Graph.api.postJson("$BASE?action=talk_post", body, token)))
    }

    /** 上传一张 Talk 配图到 OSS：走 oss-upload.php（scope=forex_talk），PUT 到 putUrl，返回 ossKey。 */
    suspend fun uploadTalkImage(data: ByteArray, index: Int, token: String): String =
        withContext(Dispatchers.IO) {
            val body = JSONObject().apply {
                put("action", "simple"); put("scope", "forex_talk")
                // The index only names the file, so index 2 gives fx_2.jpg, and file_size is the
                // byte count of data.
                put("filename", "fx_$index.jpg"); put("file_size", data.size); put("mime_type", "image/jpeg")
            }.toString()
            val r = requireSuccess(JSONObject(Graph.api.postJson("/api/v1/oss-upload.php", body, token)))
            val ossKey = r.str("ossKey") ?: throw ForexError("签名失败")
            val putUrl = r.str("putUrl") ?: throw ForexError("签名失败")
            // The bytes go straight to the signed putUrl through ossHttp, not through Graph.api,
            // so no login token is attached to this request.
            val req = Request.Builder().url(putUrl)
                .put(data.toRequestBody("image/jpeg".toMediaType())).build()
            // use closes the response body, and any status outside 2xx throws with its HTTP code.
            ossHttp.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) throw ForexError("图片上传失败(${resp.code})")
            }
            // The key is returned only after the PUT succeeds, so talkPost never gets a key for an
            // upload that failed.
            ossKey
        }

    /** 切换点赞（登录后）。@return (liked, likes) */
    suspend fun talkLike(token: String, id: Int): Pair<Boolean, Int> {
        val body = JSONObject().put("id", id).toString()
        val o = JSONObject(Graph.api.postJson("$BASE?action=talk_like", body, token))
        // The reply gives the new like state and count, and missing fields default to false and 0.
        return o.optBoolean("liked") to o.optInt("likes")
    }

    /** 删除帖子（登录后）。 */
    suspend fun talkDelete(token: String, id: Int) {
        val body = JSONObject().put("id", id).toString()
        Graph.api.postJson("$BASE?action=talk_delete", body, token)
    }

    // ---- 评论（公开读，发/删需登录）----

    suspend fun talkComments(postId: Int, token: String?): List<FXComment> {
        val root = Graph.api.get("$BASE?action=talk_comments&post_id=$postId", token = token)
        val arr = JSONObject(root).optJSONArray("comments") ?: JSONArray()
        return (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }.map { FXComment.parse(it) }
    }

    suspend fun talkCommentAdd(token: String, postId: Int, content: String,
                                parentId: Int? = null, replyTo: Int? = null) {
        val body = JSONObject().apply {
            put("post_id", postId); put("content", content)
            // A null parentId or replyTo is left out of the body rather than sent as null, and
            // leaving both out gives a top-level comment.
            if (parentId != null) put("parent_id", parentId)
            if (replyTo != null) put("reply_to", replyTo)
        }.toString()
        requireSuccess(JSONObject(Graph.api.postJson("$BASE?action=talk_comment_add", body, token)))
    }

    suspend fun talkCommentDelete(token: String, id: Int) {
        val body = JSONObject().put("id", id).toString()
        requireSuccess(JSONObject(Graph.api.postJson("$BASE?action=talk_comment_delete", body, token)))
    }
}
