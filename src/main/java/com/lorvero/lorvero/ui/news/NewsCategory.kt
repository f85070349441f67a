/*
 * Builds a tree of news categories from JSON; each category's subcategories are parsed by the same
 * recursive function.
 */
package com.lorvero.lorvero.ui.news

import org.json.JSONObject

data class NewsCategory(val id: Int, val slug: String, val nameZh: String, val namePt: String,
                             val subs: List<NewsCategory> = emptyList()) {
    companion object {
        /**
         * Missing fields become 0 or an empty string, non-object entries in subs are skipped, and
         * an absent subs array gives an empty list.
         */
        fun parse(o: JSONObject): NewsCategory = NewsCategory(
            id = o.optInt("id"), slug = o.optString("slug"),
            nameZh = o.optString("name_zh"), namePt = o.optString("name_pt"),
            subs = o.optJSONArray("subs")?.let { a ->
                buildList { for (i in 0 until a.length()) a.optJSONObject(i)?.let { add(parse(it)) } }
            } ?: emptyList())
    }
}
