/*
 * Holds one public contribution record and builds it from the contribution API's JSON, so the
 * wall, feature badge and user pages share one parser. parseList walks a JSONArray by index and
 * passes each object to parse, which fills missing fields with defaults.
 */
package com.lorvero.lorvero.ui.contrib

import com.lorvero.lorvero.core.str
import org.json.JSONArray
import org.json.JSONObject

/** 一条公开贡献（贡献墙 / 功能角标 / 用户贡献 共用结构）。 */
data class ContribItem(
    val id: Int,
    val kind: String,          // optimize / feature / donation
    val title: String,
    val summary: String,
    val featureKey: String,
    val route: String,
    val happenedAt: String,
    val user: ContribUser?,
) {
    /**
     * Any kind other than the three known codes, including an empty one, gets the generic label.
     */
    val kindLabel: String
        get() = when (kind) {
            "optimize" -> "功能优化"
            "donation" -> "爱心捐助"
            "feature" -> "功能冠名"
            else -> "贡献"
        }

    companion object {
        /**
         * A missing kind falls back to feature; user stays null when the user object is absent.
         */
        fun parse(o: JSONObject): ContribItem {
            val u = o.optJSONObject("user")
            return ContribItem(
                id = o.optInt("id"),
                kind = o.str("kind") ?: "feature",
                title = o.str("title") ?: "",
                summary = o.str("summary") ?: "",
                featureKey = o.str("feature_key") ?: "",
                route = o.str("route") ?: "",
                happenedAt = o.str("happened_at") ?: "",
                user = u?.let { ContribUser(it.optInt("id"), it.str("nickname") ?: "", it.str("avatar_url")) },
            )
        }

        /**
         * A null array gives an empty list, and non-object entries are skipped: three entries with
         * one string give two items.
         */
        fun parseList(arr: JSONArray?): List<ContribItem> =
            (0 until (arr?.length() ?: 0)).mapNotNull { arr?.optJSONObject(it)?.let(::parse) }
    }
}
