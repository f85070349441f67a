/*
 * Wraps the news backend endpoints: each method builds a query path or JSON body, sends it through
 * Graph.api, parses the reply as JSON and maps any arrays into model objects through their parse
 * functions. Replies passed through requireSuccess turn a false "success" flag into a NewsError
 * carrying the server's message, so callers catch one exception type for refused operations. track
 * runs on its own IO coroutine and discards errors, while the other methods run in the caller's
 * coroutine. uploadTipImage works in two steps: it gets a signed key and PUT URL from the server,
 * then uploads the bytes to that URL and returns the key.
 */
package com.lorvero.lorvero.ui.news

import com.lorvero.lorvero.Graph
import com.lorvero.lorvero.core.ApiClient
import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/** 新闻域 API 封装。 */
object NewsService {

    /**
     * Thrown by requireSuccess and by the upload flow; the message is either the server's text or
     * a fixed fallback.
     */
    class NewsError(message: String) : Exception(message)

    /**
     * Returns the same object so it chains after let(::JSONObject); a missing "success" key reads
     * as false and also throws.
     */
    private fun JSONObject.requireSuccess(): JSONObject {
        if (!optBoolean("success")) {
            // The fallback text is used when the reply has no "message" key.
            throw NewsError(optString("message", "操作失败"))
        }
        return this
    }

    /**
     * Form encoding turns spaces into "+" and escapes "&" and "=", so a value cannot split the
     * query string.
     */
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    /** 新闻流：按 tab 分页，sub / q 为可选过滤参数。 */
    suspend fun feed(tab: String, sub: String?, query: String?, page: Int, token: String?): NewsFeedPage {
        // tab is always sent; page is an Int, so it needs no encoding.
        var path = "/api/v1/app-news-feed.php?tab=${enc(tab)}&page=$page"
        // Null and empty both leave the parameter out, so the server applies no sub filter.
        if (!sub.isNullOrEmpty()) path += "&sub=${enc(sub)}"
        if (!query.isNullOrEmpty()) path += "&q=${enc(query)}"
        // A failed reply throws here, before any list is parsed.
        val res = Graph.api.get(path, token).let(::JSONObject).requireSuccess()
        // Entries that are not JSON objects are dropped; a missing "list" array gives an empty
        // list.
        val list = res.optJSONArray("list")?.let { a ->
            (0 until a.length()).mapNotNull { a.optJSONObject(it)?.let { o -> NewsArticle.parse(o) } }
        } ?: emptyList()
        // Same pattern as list, applied to the category array.
        val categories = res.optJSONArray("categories")?.let { a ->
            (0 until a.length()).mapNotNull { a.optJSONObject(it)?.let { o -> NewsCategory.parse(o) } }
        } ?: emptyList()
        // Same pattern again for the hot items.
        val hot = res.optJSONArray("hot")?.let { a ->
            (0 until a.length()).mapNotNull { a.optJSONObject(it)?.let { o -> NewsHotItem.parse(o) } }
        } ?: emptyList()
        // A missing has_more reads as false, which reports the last page.
        return NewsFeedPage(list, res.optBoolean("has_more"), categories, hot)
    }

    /** 按 id 拉单条。 */
    suspend fun article(id: Int, token: String?): NewsArticle? {
        // Same feed endpoint, selected by id instead of tab; the reply's list is read directly.
        val res = Graph.api.get("/api/v1/app-news-feed.php?id=$id", token).let(::JSONObject)
        val list = res.optJSONArray("list")?.let { a ->
            (0 until a.length()).mapNotNull { a.optJSONObject(it)?.let { o -> NewsArticle.parse(o) } }
        } ?: emptyList()
        // Null when the list is empty or absent; any extra items are ignored.
        return list.firstOrNull()
    }

    /** 某用户的新闻列表，以及是否还有更多。 */
    suspend fun userNews(userId: Int, page: Int, token: String?): Pair<List<NewsArticle>, Boolean> {
        // Only integers go into this path, so nothing is encoded.
        val res = Graph.api.get("/api/v1/app-user-news.php?user_id=$userId&page=$page", token).let(::JSONObject)
        val list = res.optJSONArray("list")?.let { a ->
            (0 until a.length()).mapNotNull { a.optJSONObject(it)?.let { o -> NewsArticle.parse(o) } }
        } ?: emptyList()
        // A missing has_more reads as false.
        return list to res.optBoolean("has_more")
    }

    /** 上报浏览事件（fire-and-forget，失败忽略）。 */
    fun track(articleId: Int, kind: String, token: String?) {
        // A new scope on each call is tied to no lifecycle, so track returns at once and the
        // request carries on by itself.
        CoroutineScope(Dispatchers.IO).launch {
            // runCatching swallows network and server exceptions, so failures never reach the
            // caller.
            runCatching {
                Graph.api.postJson(
                    "/api/v1/app-news-view.php",
                    JSONObject().put("article_id", articleId).put("kind", kind).toString(),
                    token,
                )
            }
        }
    }

    /**
     * Only the id is sent; the server decides the new state and returns it with the updated count.
     */
    suspend fun toggleLike(token: String, articleId: Int): Pair<Boolean, Int> {
        val res = Graph.api.postJson(
            "/api/v1/app-news-like.php",
            JSONObject().put("article_id", articleId).toString(),
            token,
        ).let(::JSONObject).requireSuccess()
        // Missing keys read as false and 0.
        return res.optBoolean("is_liked") to res.optInt("like_count")
    }

    suspend fun toggleFavorite(token: String, articleId: Int): Pair<Boolean, Int> {
        val res = Graph.api.postJson(
            "/api/v1/app-news-favorite.php",
            JSONObject().put("article_id", articleId).toString(),
            token,
        ).let(::JSONObject).requireSuccess()
        // Missing keys read as false and 0, as for likes.
        return res.optBoolean("is_favorited") to res.optInt("favorite_count")
    }

    /**
     * The reply is checked for success, so a failure throws instead of reading as not following.
     */
    suspend fun toggleFollow(token: String, userId: Int): Boolean {
        val res = Graph.api.postJson(
            "/api/v1/app-follow.php",
            JSONObject().put("user_id", userId).toString(),
            token,
        ).let(::JSONObject).requireSuccess()
        // Returns the following state the server reports after the toggle.
        return res.optBoolean("is_following")
    }

    // ---- 评论 ----

    suspend fun comments(articleId: Int, token: String?): List<NewsComment> {
        val res = Graph.api.get("/api/v1/app-news-comments.php?article_id=$articleId", token).let(::JSONObject)
        // A missing "comments" array returns an empty list early.
        val a = res.optJSONArray("comments") ?: return emptyList()
        return (0 until a.length()).mapNotNull { a.optJSONObject(it)?.let { o -> NewsComment.parse(o) } }
    }

    suspend fun postComment(token: String, articleId: Int, content: String, parentId: Int?, replyToUserId: Int?) {
        val body = JSONObject().put("article_id", articleId).put("content", content)
        // parent_id is added only when given; without it the body has no parent field at all.
        if (parentId != null) body.put("parent_id", parentId)
        // reply_to_user_id is likewise omitted when null.
        if (replyToUserId != null) body.put("reply_to_user_id", replyToUserId)
        // The reply is used only for its success check.
        Graph.api.postJson("/api/v1/app-news-comment.php", body.toString(), token)
            .let(::JSONObject).requireSuccess()
    }

    suspend fun toggleCommentLike(token: String, commentId: Int) {
        Graph.api.postJson(
            "/api/v1/app-news-comment-like.php",
            JSONObject().put("comment_id", commentId).toString(),
            token,
        )
    }

    suspend fun deleteComment(token: String, commentId: Int) {
        // The id travels in the query string; the body is an empty JSON object.
        Graph.api.deleteJson(
            "/api/v1/app-news-comment.php?comment_id=$commentId",
            "{}",
            token,
        )
    }

    // ---- 投稿（app-news-tips） ----

    suspend fun tipStatus(token: String): NewsTipStatus {
        val res = Graph.api.get("/api/v1/app-news-tips.php", token).let(::JSONObject).requireSuccess()
        // payout is null when the reply has no payout object; its missing fields read as empty
        // strings.
        val payout = res.optJSONObject("payout")?.let {
            NewsPayout(it.optString("pix_key_type"), it.optString("pix_key"), it.optString("pix_name"))
        }
        val tips = res.optJSONArray("tips")?.let { a ->
            (0 until a.length()).mapNotNull { a.optJSONObject(it)?.let { o -> NewsTip.parse(o) } }
        } ?: emptyList()
        // A missing agreement_accepted reads as false.
        return NewsTipStatus(res.optBoolean("agreement_accepted"), payout, tips)
    }

    suspend fun acceptAgreement(token: String) {
        // Posts to the same endpoint as tipStatus; the "action" field picks the operation.
        Graph.api.postJson(
            "/api/v1/app-news-tips.php",
            JSONObject().put("action", "accept_agreement").toString(),
            token,
        ).let(::JSONObject).requireSuccess()
    }

    suspend fun savePayout(token: String, keyType: String, key: String, name: String) {
        Graph.api.postJson(
            "/api/v1/app-news-tips.php",
            JSONObject()
                .put("action", "save_payout")
                .put("pix_key_type", keyType)
                .put("pix_key", key)
                .put("pix_name", name)
                .toString(),
            token,
        ).let(::JSONObject).requireSuccess()
    }

    suspend fun submitTip(token: String, title: String, content: String, images: List<String>, categoryId: Int?) {
        // The images list is sent as a JSON array of the strings as given.
        val body = JSONObject()
            .put("action", "submit")
            .put("title", title)
            .put("content", content)
            .put("images", JSONArray(images))
        // category_id is omitted when null.
        if (categoryId != null) body.put("category_id", categoryId)
        Graph.api.postJson("/api/v1/app-news-tips.php", body.toString(), token)
            .let(::JSONObject).requireSuccess()
    }

    /** 投稿配图上传：复用 oss-upload simple 直传，返回 ossKey。 */
    suspend fun uploadTipImage(data: ByteArray, token: String): String {
        // The first step declares the byte count and always labels the file as tip.jpg with an
        // image/jpeg type.
        val presign = Graph.api.postJson(
            "/api/v1/oss-upload.php",
            JSONObject()
                .put("action", "simple")
                .put("scope", "news_tip")
                .put("filename", "tip.jpg")
                .put("file_size", data.size)
                .put("mime_type", "image/jpeg")
                .toString(),
            token,
        ).let(::JSONObject).requireSuccess()
        val ossKey = presign.optString("ossKey")
        val putUrl = presign.optString("putUrl")
        // If either value is missing, the method throws before any upload is attempted.
        if (ossKey.isEmpty() || putUrl.isEmpty()) throw NewsError("签名失败")
        // The blocking execute() call runs on the IO dispatcher instead of the caller's thread.
        withContext(Dispatchers.IO) {
            // The PUT sends no token; use closes the response, and any non-2xx status throws.
            OkHttpClient().newCall(
                Request.Builder()
                    .url(putUrl)
                    .put(data.toRequestBody("image/jpeg".toMediaType()))
                    .build(),
            ).execute().use { r -> if (!r.isSuccessful) throw NewsError("图片上传失败") }
        }
        // The key is returned only after the PUT has succeeded.
        return ossKey
    }
}

/** 菜单"分享"前记一次转发：与 [NewsService.track] 的 share 同一路径。 */
suspend fun ApiClient.shareNews(articleId: Int): String = postJson(
    "/api/v1/app-news-view.php",
    JSONObject().put("article_id", articleId).put("kind", "share").toString(),
    Graph.auth.validAccessToken(),
)
