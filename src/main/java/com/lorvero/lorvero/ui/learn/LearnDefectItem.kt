/*
 * Builds a LearnItem plus its unit and score fields from one flat JSON object, with
 * LearnItem.parse reading the item keys from that same object.
 */
package com.lorvero.lorvero.ui.learn

import org.json.JSONObject

/** An item together with the unit it belongs to. */
data class LearnDefectItem(val item: LearnItem, val unitId: Int, val unitTitle: String, val avgScore: Int, val nCount: Int) {
    companion object {
        /**
         * Absent unit or score keys default to 0 or an empty string.
         */
        fun parse(o: JSONObject) = LearnDefectItem(
            item = LearnItem.parse(o),
            unitId = o.optInt("unit_id"),
            unitTitle = o.optString("unit_title"),
            avgScore = o.optInt("avg_score"),
            nCount = o.optInt("n_count"),
        )
    }
}
