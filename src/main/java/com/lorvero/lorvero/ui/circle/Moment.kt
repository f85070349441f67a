/*
 * Turns one feed JSON object into a Moment. The nested user object becomes a MomentUser, and each
 * media entry becomes a MomentMedia. The topics array becomes a list of strings, and the remaining
 * fields are copied one by one into the constructor.
 */
package com.lorvero.lorvero.ui.circle

import com.lorvero.lorvero.core.str
import org.json.JSONArray
import org.json.JSONObject

/**
 * 朋友圈动态模型.
 * like_count/is_liked/comment_count 为可变字段, 可直接就地修改.
 */
data class Moment(
    val id: Int,
    val user: MomentUser,
    val content: String?,
    val mediaType: String?,
    val media: List<MomentMedia>,
    val topics: List<String>,
    val location: String?,
    val createdAt: String,
    var likeCount: Int,
    var isLiked: Boolean,
    var commentCount: Int,
    val isPinned: Boolean,
    val views: Int,
) {
    companion object {
        /**
         * Missing numbers become 0 and missing booleans false through optInt and optBoolean, so a
         * sparse object still parses; a missing or non-object "user" makes getJSONObject throw
         * instead.
         */
        fun parse(o: JSONObject): Moment {
            val u = o.getJSONObject("user")
            val mediaArr: JSONArray? = o.optJSONArray("media")
            // An absent or non-array "media" gives an empty list rather than null, so callers can
            // iterate without checks.
            val media = if (mediaArr != null) buildList {
                for (i in 0 until mediaArr.length()) {
                    // Entries that are not objects are dropped, so [obj, null, obj] yields two
                    // media and list positions can differ from the JSON indices.
                    val m = mediaArr.optJSONObject(i) ?: continue
                    add(
                        MomentMedia(
                            type = m.optString("type"),
                            thumbUrl = str(m, "thumb_url"),
                            previewUrl = str(m, "preview_url"),
                            originalUrl = str(m, "original_url"),
                            coverUrl = str(m, "cover_url"),
                            mp4Url = str(m, "mp4_url"),
                            width = m.optInt("width"),
                            height = m.optInt("height"),
                            transcodeStatus = str(m, "transcode_status"),
                        )
                    )
                }
            } else emptyList()
            val topicsArr: JSONArray? = o.optJSONArray("topics")
            // 空字符串话题被跳过
            val topics = if (topicsArr != null) buildList {
                for (i in 0 until topicsArr.length()) topicsArr.optString(i).takeIf { it.isNotEmpty() }?.let { add(it) }
            } else emptyList()
            // createdAt uses optString and so is never null, unlike the nullable fields read
            // through str.
            return Moment(
                id = o.optInt("id"),
                user = MomentUser(u.optInt("id"), u.optString("nickname"), str(u, "avatar_url")),
                content = str(o, "content"),
                mediaType = str(o, "media_type"),
                media = media,
                topics = topics,
                location = str(o, "location"),
                createdAt = o.optString("created_at"),
                likeCount = o.optInt("like_count"),
                isLiked = o.optBoolean("is_liked"),
                commentCount = o.optInt("comment_count"),
                isPinned = o.optBoolean("is_pinned"),
                views = o.optInt("views"),
            )
        }
    }
}
