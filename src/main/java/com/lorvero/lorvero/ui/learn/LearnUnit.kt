/*
 * Holds one learning unit built from a JSON object. Its progress counts are derived on each access
 * from the items' mastered flags, so they always match the current item list.
 */
package com.lorvero.lorvero.ui.learn

import com.lorvero.lorvero.core.str
import org.json.JSONArray
import org.json.JSONObject

/** 一个学习单元,包含若干学习项。 */
data class LearnUnit(
    val id: Int,
    val code: String,
    val title: String,
    val subtitle: String?,
    val groupZh: String?,
    val sceneTag: String?,
    val items: List<LearnItem>,
) {
    val itemsTotal: Int get() = items.size
    val itemsDone: Int get() = items.count { it.mastered }
    /**
     * An empty unit is never treated as fully mastered, even though all() alone is true on an
     * empty list: 3 of 3 mastered gives true, 0 items gives false.
     */
    val allMastered: Boolean get() = items.isNotEmpty() && items.all { it.mastered }

    companion object {
        fun parse(o: JSONObject): LearnUnit {
            // A missing items array parses as an empty list, and entries that are not objects are
            // skipped.
            val arr = o.optJSONArray("items") ?: JSONArray()
            return LearnUnit(
                id = o.optInt("id"),
                code = o.optString("code"),
                title = o.optString("title"),
                subtitle = str(o, "subtitle"),
                groupZh = str(o, "group_zh"),
                sceneTag = str(o, "scene_tag"),
                items = (0 until arr.length()).mapNotNull { i ->
                    arr.optJSONObject(i)?.let(LearnItem::parse)
                },
            )
        }
    }
}
