/*
 * Holds a scoring response parsed from JSON: success flag, optional message, score, stars, best
 * score, mastery, transcript and feedback.
 */
package com.lorvero.lorvero.ui.learn

import com.lorvero.lorvero.core.str
import org.json.JSONObject

/** Ответ с оценкой: баллы, звёзды, лучший результат, расшифровка и отзыв. */
data class LearnScoreResp(
    val success: Boolean, val message: String?, val score: Int, val stars: Int,
    val bestScore: Int, val mastered: Boolean, val transcript: String, val feedback: String, val ok: Boolean,
) {
    companion object {
        /**
         * mastered arrives as an integer and only 1 maps to true; message is nullable, and missing
         * numbers or booleans default to 0 or false.
         */
        fun parse(o: JSONObject) = LearnScoreResp(
            success = o.optBoolean("success"), message = o.str("message"),
            score = o.optInt("score"), stars = o.optInt("stars"),
            bestScore = o.optInt("best_score"), mastered = o.optInt("mastered") == 1,
            transcript = o.optString("transcript"), feedback = o.optString("feedback"),
            ok = o.optBoolean("ok"),
        )
    }
}
