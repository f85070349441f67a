/*
 * Parses a unit-detail response into a LearnUnit plus a review pool of items. Unlike
 * LearnUnit.parse, the unit's own fields come from a nested unit object, while its items come from
 * the top-level items array.
 */
package com.lorvero.lorvero.ui.learn

import com.lorvero.lorvero.core.str
import org.json.JSONArray
import org.json.JSONObject

/** 单元详情的响应:单元 + 复习池。 */
data class LearnUnitResp(
    val unit: LearnUnit,
    val reviewPool: List<LearnItem>,
) {
    companion object {
        fun parse(o: JSONObject): LearnUnitResp {
            // A missing unit object still yields a unit, with id 0 and empty code and title from
            // optInt and optString.
            val unitObj = o.optJSONObject("unit") ?: JSONObject()
            val itemsArr = o.optJSONArray("items") ?: JSONArray()
            val poolArr = o.optJSONArray("review_pool") ?: JSONArray()
            val unit = LearnUnit(
                id = unitObj.optInt("id"),
                code = unitObj.optString("code"),
                title = unitObj.optString("title"),
                subtitle = str(unitObj, "subtitle"),
                groupZh = str(unitObj, "group_zh"),
                sceneTag = str(unitObj, "scene_tag"),
                items = (0 until itemsArr.length()).mapNotNull { i ->
                    itemsArr.optJSONObject(i)?.let(LearnItem::parse)
                },
            )
            val pool = (0 until poolArr.length()).mapNotNull { i ->
                poolArr.optJSONObject(i)?.let(LearnItem::parse)
            }
            return LearnUnitResp(unit, pool)
        }
    }
}
