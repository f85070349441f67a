/*
 * Holds the outcome of a currency conversion parsed from JSON, where every field except success
 * may be null.
 */
package com.lorvero.lorvero.ui.forex

import com.lorvero.lorvero.core.str
import org.json.JSONObject

data class FXConvertResp(
    val success: Boolean, val message: String?, val from: String?, val to: String?,
    val amount: Double?, val rate: Double?, val result: Double?,
    val changePct: Double?, val updatedAt: String?
) {
    companion object {
        /**
         * A number is null only when its key is absent; a key that is present but not numeric
         * becomes NaN through optDouble.
         */
        fun parse(o: JSONObject) = FXConvertResp(
            o.optBoolean("success"), o.str("message"),
            o.str("from"), o.str("to"),
            if (o.has("amount")) o.optDouble("amount") else null,
            if (o.has("rate")) o.optDouble("rate") else null,
            if (o.has("result")) o.optDouble("result") else null,
            if (o.has("change_pct")) o.optDouble("change_pct") else null,
            o.str("updated_at")
        )
    }
}
