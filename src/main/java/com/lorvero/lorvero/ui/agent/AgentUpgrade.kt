/*
 * Builds upgrade progress from a JSON object through parse, which reads each field by its key and
 * uses a default for any key that is missing.
 */
package com.lorvero.lorvero.ui.agent

import com.lorvero.lorvero.core.str
import org.json.JSONObject

data class AgentUpgrade(
    val open: Boolean, val applied: Boolean, val round: Int, val totalRounds: Int, val status: String,
    val days: Int, val needDays: Int, val posts: Int, val needPosts: Int,
    val deadline: String?, val passedRounds: Int
) {
    companion object {
        /**
         * Missing keys fall back to round 1 of 2, status "active", 25 needed days, 500 needed
         * posts, other counts 0 and flags false; deadline stays null when str returns null.
         */
        fun parse(o: JSONObject) = AgentUpgrade(
            o.optBoolean("open"), o.optBoolean("applied"), o.optInt("round", 1), o.optInt("total_rounds", 2),
            str(o, "status") ?: "active", o.optInt("days"), o.optInt("need_days", 25),
            o.optInt("posts"), o.optInt("need_posts", 500), str(o, "deadline"), o.optInt("passed_rounds")
        )
    }
}
