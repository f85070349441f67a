/*
 * Holds one interaction entry and builds it from a JSON object whose snake_case keys map onto the
 * fields.
 */
package com.lorvero.lorvero.ui.messages

import com.lorvero.lorvero.core.str
import org.json.JSONObject

// -----------------------------------------------------------------
// 数据模型
// -----------------------------------------------------------------

data class InteractionItem(
    val id: Int,
    val type: String,
    val title: String,
    val content: String?,
    val momentId: Int?,
    val isRead: Boolean,
    val createdAt: String,
) {
    companion object {
        /**
         * Missing keys take the org.json opt defaults, such as 0 for id and false for isRead.
         * momentId is checked separately, so a missing or JSON-null moment_id gives null instead
         * of 0, while {"moment_id": 7} gives 7.
         */
        fun parse(o: JSONObject): InteractionItem = InteractionItem(
            id = o.optInt("id"),
            type = o.optString("type"),
            title = o.optString("title"),
            content = str(o, "content"),
            momentId = if (o.has("moment_id") && !o.isNull("moment_id")) o.optInt("moment_id") else null,
            isRead = o.optBoolean("is_read"),
            createdAt = o.optString("created_at"),
        )
    }
}
