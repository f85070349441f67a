/*
 * Builds a LearnComment from one JSON object and recurses into its replies array, so a thread
 * parses into a tree of comments. Missing numbers and flags fall back to 0 or false, and a missing
 * type falls back to text.
 */
package com.lorvero.lorvero.ui.learn

import com.lorvero.lorvero.core.str
import org.json.JSONArray
import org.json.JSONObject

/**
 * 关卡讨论区的一条评论；replies 为内嵌的回复列表。
 */
data class LearnComment(
    val id: Int,
    val userId: Int,
    val parentId: Int?,
    val nickname: String,
    val avatarUrl: String?,
    val replyNickname: String?,
    val type: String,            // 缺省为 text
    val content: String?,
    val audioUrl: String?,
    val durationSec: Int?,
    val likeCount: Int,
    var isLiked: Boolean,
    val createdAt: String,
    val replies: List<LearnComment>,
) {
    companion object {
        fun parse(o: JSONObject): LearnComment {
            // A replies value that is missing or not an array becomes an empty array, so parsing
            // yields no replies rather than failing.
            val replies = o.optJSONArray("replies") ?: JSONArray()
            // parent_id and duration_sec are checked with isNull first because optInt would turn
            // JSON null into 0. Reply entries that are not objects are dropped by mapNotNull.
            return LearnComment(
                id = o.optInt("id"),
                userId = o.optInt("user_id"),
                parentId = if (o.isNull("parent_id")) null else o.optInt("parent_id"),
                nickname = o.optString("nickname"),
                avatarUrl = str(o, "avatar_url"),
                replyNickname = str(o, "reply_nickname"),
                type = o.optString("type", "text"),
                content = str(o, "content"),
                audioUrl = str(o, "audio_url"),
                durationSec = if (o.isNull("duration_sec")) null else o.optInt("duration_sec"),
                likeCount = o.optInt("like_count"),
                isLiked = o.optBoolean("is_liked"),
                createdAt = o.optString("created_at"),
                replies = (0 until replies.length()).mapNotNull { i ->
                    replies.optJSONObject(i)?.let { parse(it) }
                },
            )
        }
    }
}
