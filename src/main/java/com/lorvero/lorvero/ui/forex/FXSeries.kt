/*
 * Builds a quote's time series from JSON, turning each object in "points" into an FXPoint of its t
 * and v fields.
 */
package com.lorvero.lorvero.ui.forex

import org.json.JSONArray
import org.json.JSONObject

data class FXSeries(
    val quote: String,
    val points: List<FXPoint>,
) {
    companion object {
        fun parse(o: JSONObject): FXSeries {
            // A missing array yields an empty list of points.
            val arr = o.optJSONArray("points") ?: JSONArray()
            return FXSeries(
                quote = o.optString("quote"),
                points = (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }.map {
                    FXPoint(it.optString("t"), it.optDouble("v"))
                }
            )
        }
    }
}
