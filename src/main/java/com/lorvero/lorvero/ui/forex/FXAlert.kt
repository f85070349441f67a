/*
 * Holds one exchange-rate alert parsed from JSON and turns its condition code into display text,
 * showing the threshold as a rate for gte and lte or as a percentage for pct_up and pct_down.
 */
package com.lorvero.lorvero.ui.forex

import com.lorvero.lorvero.core.str
import org.json.JSONObject

// ---- 异动提醒 ----

data class FXAlert(
    val id: Int, val baseCode: String, val quoteCode: String,
    val source: String, val cond: String, val threshold: Double,
    val repeatMode: String, val isActive: Boolean, val lastFiredAt: String?
) {
    val pair get() = "$baseCode/$quoteCode"
    /**
     * Any other cond value gives an empty string.
     */
    val condText get() = when (cond) {
        "gte" -> "涨到 ${FXFormat.rate(threshold)} 以上"
        "lte" -> "跌到 ${FXFormat.rate(threshold)} 以下"
        "pct_up" -> "涨幅达 ${FXFormat.trim(threshold)}%"
        "pct_down" -> "跌幅达 ${FXFormat.trim(threshold)}%"
        else -> ""
    }
    companion object {
        /**
         * is_active is true only for the value 1.
         */
        fun parse(o: JSONObject) = FXAlert(
            o.optInt("id"), o.optString("base_code"), o.optString("quote_code"),
            o.optString("source"), o.optString("cond"), o.optDouble("threshold"),
            o.optString("repeat_mode"),
            o.optInt("is_active") == 1, o.str("last_fired_at")
        )
    }
}
