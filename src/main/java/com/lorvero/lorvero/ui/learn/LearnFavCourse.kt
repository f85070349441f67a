/*
 * Holds a favourite course with its units and builds it from a JSON object. An absent id becomes
 * 0, and an absent kind or title becomes an empty string.
 */
package com.lorvero.lorvero.ui.learn

import org.json.JSONArray
import org.json.JSONObject

// ===== Любимые курсы =====

/** Любимый курс с полным содержимым (список разделов). */
internal data class LearnFavCourse(
    val id: Int, val kind: String, val title: String, val units: List<LearnUnit>,
) {
    companion object {
        fun parse(o: JSONObject): LearnFavCourse {
            // A missing units array gives an empty unit list. Entries that are not objects are
            // skipped rather than failing the parse.
            val arr = o.optJSONArray("units") ?: JSONArray()
            return LearnFavCourse(
                o.optInt("id"), o.optString("kind"), o.optString("title"),
                (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.let { u -> LearnUnit.parse(u) } }
            )
        }
    }
}
