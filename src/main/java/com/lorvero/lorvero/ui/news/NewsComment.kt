/*
 * Turns a JSON comment object and its nested replies into a comment tree; parse calls itself on
 * each reply, so replies can nest to any depth the data has.
 */
package com.lorvero.lorvero.ui.news

import com.lorvero.lorvero.core.str
import org.json.JSONObject

data class NewsComment(val id: Int, val userId: Int, val nickname: String, val avatarUrl: String?,
                            val replyNickname: String?, val content: String, val likeCount: Int,
                            val isLiked: Boolean, val createdAt: String,
                            val replies: List<NewsComment> = emptyList()) {
    companion object {
        /**
         * A missing nickname falls back to 用户, and avatarUrl and replyNickname are read through
         * str into nullable fields.
         */
        fun parse(o: JSONObject): NewsComment = NewsComment(
            id = o.optInt("id"), userId = o.optInt("user_id"),
            nickname = o.optString("nickname", "用户"), avatarUrl = o.str("avatar_url"),
            replyNickname = o.str("reply_nickname"), content = o.optString("content"),
            likeCount = o.optInt("like_count"), isLiked = o.optBoolean("is_liked"),
            createdAt = o.optString("created_at"),
            replies = o.optJSONArray("replies")?.let { a ->
                buildList { for (i in 0 until a.length()) a.optJSONObject(i)?.let { add(parse(it)) } }
            } ?: emptyList())
    }
}
