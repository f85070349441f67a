/*
 * Decodes a raw JSON string into token and decoy word lists. It returns null for null or blank
 * input, or when the text cannot be parsed.
 */
package com.lorvero.lorvero.ui.learn

import org.json.JSONArray
import org.json.JSONObject

/** 词库:(tokens, decoys)。空串或解析失败返回 null。 */
data class LearnWordbank(
    val tokens: List<String>,
    val decoys: List<String>,
) {
    companion object {
        fun parse(raw: String?): LearnWordbank? {
            if (raw.isNullOrBlank()) return null
            // runCatching turns a JSONException from malformed text into null; missing arrays just
            // give empty lists.
            return runCatching {
                val o = JSONObject(raw)
                val ta = o.optJSONArray("tokens") ?: JSONArray()
                val da = o.optJSONArray("decoys") ?: JSONArray()
                LearnWordbank(
                    tokens = (0 until ta.length()).map { ta.optString(it) },
                    decoys = (0 until da.length()).map { da.optString(it) },
                )
            }.getOrNull()
        }
    }
}
