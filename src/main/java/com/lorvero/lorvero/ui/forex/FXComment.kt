/*
 * Builds a comment tree from JSON, where parse calls itself on each reply object so the nesting
 * follows the input.
 */
package com.lorvero.lorvero.ui.forex

import com.lorvero.lorvero.core.str
import org.json.JSONArray
import org.json.JSONObject

// ---- 评论 ----

data class FXComment(
    val id: Int, val content: String, val time: String,
    val replyTo: String?, val user: FXPostUser, val replies: List<FXComment>
) {
    companion object {
        fun parse(o: JSONObject): FXComment {
            // A missing replies array is treated as empty, which ends the recursion, and entries
            // that are not objects are dropped.
            val replies = o.optJSONArray("replies") ?: JSONArray()
            return FXComment(
                o.optInt("id"), o.optString("content"), o.optString("time"),
                o.str("reply_to"), FXPostUser.parse(o.optJSONObject("user") ?: JSONObject()),
                (0 until replies.length()).mapNotNull { replies.optJSONObject(it) }.map { parse(it) }
            )
        }
    }
}
