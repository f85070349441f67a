/*
 * Models a forum post about exchange rates, parsed from a JSON object together with its nested
 * user. Likes, comments and liked are mutable, while every other field is fixed at parse time.
 * rateTag builds a label only when base, quote and rate are all present.
 */
package com.lorvero.lorvero.ui.forex

import com.lorvero.lorvero.core.str
import org.json.JSONArray
import org.json.JSONObject

data class FXPost(
    val id: Int,
    val content: String,
    val images: List<String>,
    val base: String?, val quote: String?, val rate: Double?,
    val source: String?,
    var likes: Int, var comments: Int, var liked: Boolean,
    val time: String,
    val user: FXPostUser,
) {
    /** 「发布时 1澳门币 = 0.9470 港币」标签；base、quote、rate 都有值才返回，否则 null */
    val rateTag: String?
        get() {
            // Copying into locals lets the null checks smart-cast them.
            val b = base; val q = quote; val r = rate
            if (b != null && q != null && r != null) return "发布时 1$b = ${FXFormat.rate(r)} $q"
            return null
        }

    companion object {
        fun parse(o: JSONObject): FXPost {
            // A missing images array yields an empty list instead of failing.
            val imgs = o.optJSONArray("images") ?: JSONArray()
            return FXPost(
                id = o.optInt("id"),
                content = o.optString("content"),
                images = (0 until imgs.length()).map { imgs.optString(it) },
                base = o.str("base"), quote = o.str("quote"),
                rate = if (o.isNull("rate") || !o.has("rate")) null else o.optDouble("rate"),
                source = o.str("source"),
                likes = o.optInt("likes"), comments = o.optInt("comments"), liked = o.optBoolean("liked"),
                time = o.optString("time"),
                user = FXPostUser.parse(o.optJSONObject("user") ?: JSONObject()),
            )
        }
    }
}
