/*
 * Holds one study entry decoded from JSON. parse reads numbers and required text with opt getters,
 * so absent keys become 0 or an empty string. Optional text goes through str, and the wordbank
 * string is handed to LearnWordbank.parse. Review distractors are nested objects decoded by the
 * same parse call.
 */
package com.lorvero.lorvero.ui.learn

import com.lorvero.lorvero.core.str
import org.json.JSONObject

data class LearnItem(
    val id: Int,
    val kind: String,
    val promptPt: String,
    val glossZh: String,
    val tipZh: String?,
    val usageTipZh: String?,
    val scenarioZh: String?,
    val ipa: String?,
    val syllables: String? = null,
    val examplePt: String?,
    val exampleZh: String?,
    val audioUrl: String?,
    val wordbank: LearnWordbank?,
    val bestScore: Int,
    val mastered: Boolean,
    val practiced: Boolean = false,
    val commentCount: Int,
    // Optional: null when the JSON has no "review_distractors" array.
    val reviewDistractors: List<LearnItem>?,
) {
    companion object {
        /**
         * The "mastered" and "practiced" flags are true only when the stored int equals 1, so a
         * missing key or a value such as 2 gives false.
         */
        fun parse(o: JSONObject): LearnItem {
            // A missing or non-array value gives null here, which leaves reviewDistractors null
            // rather than an empty list.
            val distractors = o.optJSONArray("review_distractors")
            return LearnItem(
                id = o.optInt("id"),
                kind = o.optString("kind"),
                promptPt = o.optString("prompt_pt"),
                glossZh = o.optString("gloss_zh"),
                tipZh = str(o, "tip_zh"),
                usageTipZh = str(o, "usage_tip_zh"),
                scenarioZh = str(o, "scenario_zh"),
                ipa = str(o, "ipa"),
                syllables = str(o, "syllables"),
                examplePt = str(o, "example_pt"),
                exampleZh = str(o, "example_zh"),
                audioUrl = str(o, "audio_url"),
                wordbank = LearnWordbank.parse(str(o, "wordbank_zh")),
                bestScore = o.optInt("best_score"),
                mastered = o.optInt("mastered") == 1,
                practiced = o.optInt("practiced") == 1,
                commentCount = o.optInt("comment_count"),
                reviewDistractors = distractors?.let { array ->
                    buildList {
                        for (i in 0 until array.length()) {
                            // Elements that are not objects are skipped by continue, so an array
                            // holding two objects and one string yields a two-item list.
                            add(parse(array.optJSONObject(i) ?: continue))
                        }
                    }
                },
            )
        }
    }
}
