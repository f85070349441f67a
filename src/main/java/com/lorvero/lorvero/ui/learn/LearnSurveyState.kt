/*
 * Builds the learning survey state from a JSON object, filling in defaults for missing fields.
 */
package com.lorvero.lorvero.ui.learn

import org.json.JSONArray
import org.json.JSONObject

data class LearnSurveyState(
    val levelStart: String,
    val scenes: List<String>,
    val dailyGoalMin: Int,
) {
    companion object {
        fun parse(o: JSONObject): LearnSurveyState {
            // A missing or non-array "scenes" value yields an empty scene list.
            val sc = o.optJSONArray("scenes") ?: JSONArray()
            return LearnSurveyState(
                levelStart = o.optString("level_start"),
                scenes = buildList {
                    // Only non-empty strings are kept, so blank scene entries are dropped.
                    for (i in 0 until sc.length()) sc.optString(i).takeIf { it.isNotEmpty() }?.let(::add)
                },
                dailyGoalMin = o.optInt("daily_goal_min", 15),
            )
        }
    }
}
