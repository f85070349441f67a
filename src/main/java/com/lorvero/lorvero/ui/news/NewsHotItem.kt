/*
 * Turns one JSON object into a trending-list entry with an id, title, top flag and optional time
 * text.
 */
package com.lorvero.lorvero.ui.news

import com.lorvero.lorvero.core.str
import org.json.JSONObject

/** Item do "Em alta". */
data class NewsHotItem(
    val id: Int,
    val title: String,
    val isTop: Boolean,
    val timeAgo: String?,
) {
    companion object {
        /**
         * Absent keys yield org.json defaults: 0, empty title, false.
         */
        fun parse(o: JSONObject) = NewsHotItem(
            id = o.optInt("id"),
            title = o.optString("title"),
            isTop = o.optBoolean("is_top"),
            timeAgo = o.str("time_ago"),
        )
    }
}
