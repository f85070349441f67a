/*
 * Holds one agent payout record and builds it from a server JSON object, filling absent fields
 * with defaults.
 */
package com.lorvero.lorvero.ui.agent

import com.lorvero.lorvero.core.str
import org.json.JSONObject

// ====== 払出・経営 ======

/** 代理店の払出明細1件。 */
data class AgentSettlement(
    val id: Int,
    val totalCents: Int,
    val itemCount: Int,
    val status: String,
    val receiptUrl: String?,
    val createdAt: String,
    val paidAt: String?,
) {
    companion object {
        /**
         * Absent numeric keys become 0 through optInt. When o.str yields null, status falls back
         * to "pending_payment" and createdAt to an empty string, while receiptUrl and paidAt stay
         * null.
         */
        fun parse(o: JSONObject) = AgentSettlement(
            id = o.optInt("id"),
            totalCents = o.optInt("total_cents"),
            itemCount = o.optInt("item_count"),
            status = o.str("status") ?: "pending_payment",
            receiptUrl = o.str("receipt_url"),
            createdAt = o.str("created_at") ?: "",
            paidAt = o.str("paid_at"),
        )
    }
}
