/*
 * Describes a currency with Chinese and Portuguese names, built from a JSON object by parse.
 */
package com.lorvero.lorvero.ui.forex

import org.json.JSONObject

data class FXCurrency(
    val code: String,
    val nameZh: String,
    val namePt: String,
    val symbol: String,
    val flag: String,
    val isHot: Boolean,
) {
    companion object {
        /**
         * Missing keys become empty strings, and only an is_hot value equal to 1 marks the
         * currency hot.
         */
        fun parse(o: JSONObject): FXCurrency = FXCurrency(
            o.optString("code"), o.optString("name_zh"), o.optString("name_pt"),
            o.optString("symbol"), o.optString("flag"), o.optInt("is_hot") == 1,
        )
    }
}
