/*
 * Holds one news tip built from a JSON object, with nullable fields for rewards and notes that may
 * be absent.
 */
package com.lorvero.lorvero.ui.news

import com.lorvero.lorvero.core.str
import org.json.JSONObject

data class NewsTip(
    val id: Int,
    val title: String,
    val status: String,
    val rewardBrl: Double?,
    val rewardPoints: Int?,
    val isPaid: Boolean,
    val adminNote: String?,
    val timeAgo: String?,
    val createdAt: String,
) {
    companion object {
        fun parse(o: JSONObject) = NewsTip(
            id = o.optInt("id"),
            title = o.optString("title"),
            status = o.optString("status"),
            rewardBrl = if (o.isNull("reward_brl")) null else o.optDouble("reward_brl"),
            rewardPoints = if (o.isNull("reward_points")) null else o.optInt("reward_points"),
            isPaid = o.optBoolean("is_paid"),
            adminNote = o.str("admin_note"),
            timeAgo = o.str("time_ago"),
            createdAt = o.optString("created_at"),
        )
    }
}
