/*
 * Holds the learn home payload and builds it from JSON in parse, reading each snake_case key with
 * a fallback. Nested objects go to their own parse functions; survey and resume stay null when
 * absent, and pronunciation settings default to "low" and 40.
 */
package com.lorvero.lorvero.ui.learn

import org.json.JSONArray
import org.json.JSONObject

data class LearnHomeResp(
    val needsSurvey: Boolean,
    val survey: LearnSurveyState?,
    val pronunciationStrictness: String,
    val pronunciationThreshold: Int,
    val scenesCatalog: List<LearnSceneTag>,
    val courses: List<LearnCourse>,
    val stats: LearnStats,
    val resume: LearnResume?,
) {
    companion object {
        fun parse(o: JSONObject): LearnHomeResp {
            // Absent arrays become empty JSONArrays, so the loops below just add nothing.
            val arr = o.optJSONArray("courses") ?: JSONArray()
            val catArr = o.optJSONArray("scenes_catalog") ?: JSONArray()
            return LearnHomeResp(
                needsSurvey = o.optBoolean("needs_survey"),
                survey = o.optJSONObject("survey")?.let { LearnSurveyState.parse(it) },
                pronunciationStrictness = o.optString("pronunciation_strictness", "low"),
                pronunciationThreshold = o.optInt("pronunciation_threshold", 40),
                scenesCatalog = buildList {
                    for (i in 0 until catArr.length()) {
                        // continue skips entries that are not objects or that parse turns into
                        // null.
                        add(LearnSceneTag.parse(catArr.optJSONObject(i) ?: continue) ?: continue)
                    }
                },
                courses = buildList { for (i in 0 until arr.length()) add(LearnCourse.parse(arr.optJSONObject(i) ?: continue) ?: continue) },
                stats = o.optJSONObject("stats")?.let { LearnStats.parse(it) }
                    ?: LearnStats(0, 0, 0, 0, 0),
                resume = o.optJSONObject("resume")?.let { LearnResume.parse(it) },
            )
        }
    }
}
