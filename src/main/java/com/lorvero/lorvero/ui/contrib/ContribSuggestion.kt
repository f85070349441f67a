/*
 * Holds one of the user's own suggestions. statusLabel and statusColor both depend on status, so
 * any value besides adopted or rejected shows as under evaluation.
 */
package com.lorvero.lorvero.ui.contrib

import androidx.compose.ui.graphics.Color

/** 我的一条建议。status 决定角标颜色（adopted 绿 / rejected 灰 / 其余 橙）。 */
data class ContribSuggestion(
    val id: Int,
    val type: String,
    val content: String,
    val status: String,
    val createdAt: String,
) {
    val statusLabel: String
        get() = when (status) { "adopted" -> "已采纳"; "rejected" -> "未采纳"; else -> "评估中" }

    val statusColor: Color
        get() = when (status) {
            "adopted" -> Color(0xFF52C41A)
            "rejected" -> Color(0xFF999999)
            else -> Color(0xFFFF7A45)
        }
}
