/*
 * Builds a course summary from a JSON object, then derives kind flags, a done flag and a
 * completion fraction from the parsed fields.
 */
package com.lorvero.lorvero.ui.learn

import com.lorvero.lorvero.core.str
import org.json.JSONObject

/** A course with its rolled-up progress. */
data class LearnCourse(
    val id: Int,
    val code: String,
    val kind: String,             // e.g. scene, tutor
    val title: String,
    val subtitle: String?,
    val level: Int,
    val icon: String?,
    val itemsTotal: Int,
    val itemsDone: Int,
    val stars: Int,
    val status: String,           // not_started by default, completed when done
) {
    val isTutor get() = kind == "tutor"
    val isScene get() = kind == "scene"
    val done get() = status == "completed"
    /**
     * Gives itemsDone over itemsTotal, so 3 of 12 gives 0.25f; a total of 0 returns 0f instead of
     * dividing by zero, which would give NaN or Infinity.
     */
    val progress get() = if (itemsTotal > 0) itemsDone.toFloat() / itemsTotal else 0f

    companion object {
        /**
         * Missing numeric keys become 0 and missing string keys become empty through org.json's
         * opt defaults; only status has its own fallback, not_started.
         */
        fun parse(o: JSONObject) = LearnCourse(
            id = o.optInt("id"),
            code = o.optString("code"),
            kind = o.optString("kind"),
            title = o.optString("title"),
            subtitle = o.str("subtitle"),
            level = o.optInt("level"),
            icon = o.str("icon"),
            itemsTotal = o.optInt("items_total"),
            itemsDone = o.optInt("items_done"),
            stars = o.optInt("stars"),
            status = o.optString("status", "not_started"),
        )
    }
}
