/*
 * Wraps the app's search endpoints: hot words, suggestions, text search and photo search. Text
 * calls share the private get, which appends query parameters to the search endpoint, sends a
 * valid access token and parses the reply as JSON. Photo search instead posts image bytes plus
 * form fields to its own endpoint. hotWords and suggest fall back to empty lists on failure, with
 * suggest rethrowing cancellation; search and photoSearch let errors reach the caller.
 */
package com.lorvero.lorvero.ui.search

import com.lorvero.lorvero.Graph
import com.lorvero.lorvero.core.str
import com.lorvero.lorvero.ui.publish.objects
import java.net.URLEncoder
import kotlin.coroutines.cancellation.CancellationException
import org.json.JSONObject

// 搜索多分类 + 热词 + 联想
object SearchApi {
    /** 热搜词列表（?action=hot） */
    suspend fun hotWords(): List<String> = runCatching {
        val json = get("action=hot")
        val arr = json.optJSONArray("words")
        // A missing words array gives length 0, so the result is an empty list.
        List(arr?.length() ?: 0) { i: Int -> arr?.optString(i) ?: "" }
    }.getOrDefault(emptyList())

    /** 联想（?action=suggest&q=） */
    suspend fun suggest(q: String): List<SearchSuggestion> = runCatching {
        // URL-encoding keeps spaces or & in the query from breaking the parameter string; "a b"
        // becomes "a+b".
        val json = get("action=suggest&q=${URLEncoder.encode(q, "UTF-8")}")
        json.optJSONArray("suggestions").objects().map {
            SearchSuggestion(it.optString("kind"), it.optInt("id"), it.optString("text"), it.str("sub"))
        }
    }.getOrElse { if (it is CancellationException) throw it; emptyList() }

    /** 搜索执行（?action=search&q=&tab=&page=） */
    suspend fun search(q: String, tab: String, page: Int): JSONObject =
        get("action=search&tab=${tab}&page=$page&q=${URLEncoder.encode(q, "UTF-8")}")

    /** 以图搜图：上传照片，可选 token + 可选文字 q、tab、page */
    suspend fun photoSearch(bytes: ByteArray, token: String, tab: String, page: Int, q: String): JSONObject {
        val fields = mutableMapOf("tab" to tab, "page" to page.toString())
        // Empty token and q are left out of the form rather than sent blank.
        if (token.isNotEmpty()) fields["token"] = token
        if (q.isNotEmpty()) fields["q"] = q
        return JSONObject(Graph.api.postImage("/api/v1/app-photo-search.php", bytes, fields, token = Graph.auth.validAccessToken()))
    }

    private suspend fun get(params: String) =
        JSONObject(Graph.api.get("/api/v1/app-search.php?$params", Graph.auth.validAccessToken()))
}
