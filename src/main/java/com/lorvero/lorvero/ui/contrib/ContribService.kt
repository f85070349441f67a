/*
 * Reads and submits contribution data through Graph.api against one PHP endpoint, picking the
 * operation with the action query parameter. The three read calls send their body through
 * ContribItem.parseList and differ only in the array key they read. suggest posts a JSON body and
 * turns a false success flag into ContribError. mySuggestions needs a token and builds
 * ContribSuggestion values itself.
 */
package com.lorvero.lorvero.ui.contrib

import com.lorvero.lorvero.Graph
import com.lorvero.lorvero.core.str
import org.json.JSONObject

/** 贡献数据层。 */
object ContribService {
    private const val BASE = "/api/v1/app-contrib.php"

    /** 贡献墙。kind: feature / optimize / donation */
    suspend fun wall(kind: String): List<ContribItem> {
        val body = Graph.api.get("$BASE?action=wall&kind=$kind")
        // JSONObject throws if the body is not a JSON object; a missing array key yields an empty
        // list.
        val j = JSONObject(body)
        return ContribItem.parseList(j.optJSONArray("items"))
    }

    /** 功能贡献角标。 */
    suspend fun featureBadge(key: String): List<ContribItem> {
        val body = Graph.api.get("$BASE?action=feature_badge&key=$key")
        val j = JSONObject(body)
        return ContribItem.parseList(j.optJSONArray("contributors"))
    }

    /** 用户公开贡献页。 */
    suspend fun userContribs(userId: Int): List<ContribItem> {
        val body = Graph.api.get("$BASE?action=user_contribs&user_id=$userId")
        val j = JSONObject(body)
        return ContribItem.parseList(j.optJSONArray("items"))
    }

    /** 提交建议。返回成功提示文字。 */
    suspend fun suggest(type: String, content: String, token: String?): String {
        val body = JSONObject().put("type", type).put("content", content).toString()
        val res = Graph.api.postJson("$BASE?action=suggest", body, token)
        val j = JSONObject(res)
        // A missing success flag counts as failure, so the server message, or the default text,
        // becomes the exception message.
        if (!j.optBoolean("success")) throw ContribError(j.str("message") ?: "提交失败")
        return j.str("message") ?: "已提交"
    }

    /** 我的建议历史。 */
    suspend fun mySuggestions(token: String): List<ContribSuggestion> {
        val body = Graph.api.get("$BASE?action=my_suggestions", token)
        val arr = JSONObject(body).optJSONArray("items")
        // Non-object entries are skipped, and a missing status falls back to pending.
        return (0 until (arr?.length() ?: 0)).mapNotNull { i ->
            val o = arr?.optJSONObject(i) ?: return@mapNotNull null
            ContribSuggestion(
                id = o.optInt("id"),
                type = o.str("type") ?: "feature",
                content = o.str("content") ?: "",
                status = o.str("status") ?: "pending",
                createdAt = o.str("created_at") ?: "",
            )
        }
    }

    /**
     * Carries the server's failure message for callers to show.
     */
    class ContribError(message: String) : Exception(message)
}
