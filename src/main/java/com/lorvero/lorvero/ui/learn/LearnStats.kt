/*
 * Holds the learner's progress counters, read from one JSON object.
 */
package com.lorvero.lorvero.ui.learn

import org.json.JSONObject

data class LearnStats(val streak: Int, val mastered: Int, val xp: Int, val todayDone: Int, val totalDays: Int, val favorites: Int = 0) {
    companion object {
        /**
         * Missing keys read as 0 through optInt, so the favorites default applies only when the
         * class is built directly.
         */
        fun parse(o: JSONObject) = LearnStats(
            o.optInt("streak"), o.optInt("mastered"), o.optInt("xp"),
            o.optInt("today_done"), o.optInt("total_days"), o.optInt("favorites"),
        )
    }
}
