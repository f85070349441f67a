/*
 * Holds the unit to resume learning from, its course and done/total progress, built from JSON by
 * parse.
 */
package com.lorvero.lorvero.ui.learn

import org.json.JSONObject

/** Юнит, с которого продолжается обучение, и прогресс по нему. */
data class LearnResume(
    val unitId: Int, val unitTitle: String, val courseId: Int, val courseTitle: String, val done: Int, val total: Int,
) {
    companion object {
        /**
         * A missing key gives 0 or an empty string instead of throwing.
         */
        fun parse(o: JSONObject) = LearnResume(
            o.optInt("unit_id"), o.optString("unit_title"), o.optInt("course_id"),
            o.optString("course_title"), o.optInt("done"), o.optInt("total"),
        )
    }
}
