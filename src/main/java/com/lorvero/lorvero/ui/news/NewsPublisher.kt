/*
 * Turns one JSON object into an article publisher with an id, nickname, optional avatar URL and
 * following flag.
 */
package com.lorvero.lorvero.ui.news

import com.lorvero.lorvero.core.str
import org.json.JSONObject

/** Publicador (colunista) de um artigo. */
data class NewsPublisher(
    val id: Int,
    val nickname: String,
    val avatarUrl: String?,
    val isFollowing: Boolean,
) {
    companion object {
        /**
         * Absent keys yield org.json defaults: 0, empty nickname, false.
         */
        fun parse(o: JSONObject) = NewsPublisher(
            id = o.optInt("id"),
            nickname = o.optString("nickname"),
            avatarUrl = o.str("avatar_url"),
            isFollowing = o.optBoolean("is_following"),
        )
    }
}
