/*
 * Parses a course with its units: the header fields come from the nested course object, and each
 * entry of the units array goes through LearnUnit.parse.
 */
package com.lorvero.lorvero.ui.learn

import com.lorvero.lorvero.core.str
import org.json.JSONArray
import org.json.JSONObject

/** A course with its units. */
data class LearnCourseResp(
    val courseId: Int,
    val courseKind: String,
    val courseTitle: String,
    val courseSubtitle: String?,
    val units: List<LearnUnit>,
) {
    companion object {
        fun parse(o: JSONObject): LearnCourseResp {
            // A missing course object or units array is swapped for an empty one, so parsing gives
            // zero or empty fields and no units instead of failing.
            val c = o.optJSONObject("course") ?: JSONObject()
            // Array entries that are not JSON objects are dropped by mapNotNull, and the rest keep
            // their order.
            val arr = o.optJSONArray("units") ?: JSONArray()
            return LearnCourseResp(
                courseId = c.optInt("id"),
                courseKind = c.optString("kind"),
                courseTitle = c.optString("title"),
                courseSubtitle = c.str("subtitle"),
                units = (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.let { u -> LearnUnit.parse(u) } },
            )
        }
    }
}
