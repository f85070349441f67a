/*
 * Turns one search-result JSON object into a hit that pairs course and unit labels with its parsed
 * LearnItem.
 */
package com.lorvero.lorvero.ui.learn

import org.json.JSONObject

/** 搜索命中：反查到的课程/单元名 + 整条结构化内容 LearnItem。 */
data class LearnSearchHit(
    val courseId: Int,
    val courseKind: String,
    val courseTitle: String,
    val unitTitle: String,
    val groupZh: String,
    val item: LearnItem,
) {
    companion object {
        fun parse(o: JSONObject): LearnSearchHit? {
            // A hit with no item object, or whose item LearnItem.parse returns null for, yields
            // null.
            val it = o.optJSONObject("item")?.let { LearnItem.parse(it) } ?: return null
            // Absent fields become 0 or empty strings.
            return LearnSearchHit(o.optInt("course_id"), o.optString("course_kind"),
                o.optString("course_title"), o.optString("unit_title"),
                o.optString("group_zh"), it)
        }
    }
}
