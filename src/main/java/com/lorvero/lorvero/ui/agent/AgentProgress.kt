/*
 * Holds a progress snapshot of days, posts, a deadline and an amount in cents, built from a JSON
 * object by the companion's parse.
 */
package com.lorvero.lorvero.ui.agent

import com.lorvero.lorvero.core.str
import org.json.JSONObject

/** 进度快照；缺少 deadline 时为空串。 */
data class AgentProgress(
    val days: Int,
    val needDays: Int,
    val posts: Int,
    val needPosts: Int,
    val deadline: String,
    val amountCents: Int,
) {
    companion object {
        /**
         * optInt turns missing or non-numeric keys into 0, and deadline becomes an empty string
         * when str returns null.
         */
        fun parse(o: JSONObject) = AgentProgress(
            days = o.optInt("days"),
            needDays = o.optInt("need_days"),
            posts = o.optInt("posts"),
            needPosts = o.optInt("need_posts"),
            deadline = str(o, "deadline") ?: "",
            amountCents = o.optInt("amount_cents"),
        )
    }
}
