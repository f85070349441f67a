/*
 * Holds one currency quote read from a JSON object, plus the direction and percentage text derived
 * from it for display.
 */
package com.lorvero.lorvero.ui.forex

import com.lorvero.lorvero.core.str
import org.json.JSONObject

data class FXQuote(
    val from: String,
    val to: String,
    val rate: Double,
    val change: Double,
    val changePct: Double,
    val updatedAt: String?,
    val nameZh: String? = null,
    val namePt: String? = null,
    val symbol: String? = null,
    val flag: String? = null,
    val isHot: Boolean? = null,
) {
    /**
     * A change of exactly zero counts as up.
     */
    val isUp: Boolean get() = change >= 0
    val pctText: String get() {
        // Only non-negative values need a prefix, because the format already prints the minus
        // sign: 1.234 gives "+1.23%" and -0.5 gives "-0.50%".
        val sign = if (changePct >= 0) "+" else ""
        return sign + "%.2f%%".format(changePct)
    }
    companion object {
        /**
         * A missing rate or change_pct becomes NaN, while a missing change becomes 0.0. isHot
         * stays null when the key is absent and is true only for 1.
         */
        fun parse(o: JSONObject) = FXQuote(
            from = o.optString("from"),
            to = o.optString("to"),
            rate = o.optDouble("rate"),
            change = o.optDouble("change", 0.0),
            changePct = o.optDouble("change_pct"),
            updatedAt = o.str("updated_at"),
            nameZh = o.str("name_zh"),
            namePt = o.str("name_pt"),
            symbol = o.str("symbol"),
            flag = o.str("flag"),
            isHot = if (o.has("is_hot")) o.optInt("is_hot") == 1 else null,
        )
    }
}
