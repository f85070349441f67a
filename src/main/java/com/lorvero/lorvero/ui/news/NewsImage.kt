package com.lorvero.lorvero.ui.news

import org.json.JSONObject

/** Conjunto de URLs de um quadro (miniatura / média / original). */
data class NewsImage(
    val thumb: String,
    val preview: String,
    val original: String,
) {
    companion object {
        /**
         * Absent keys become empty strings rather than null or an exception.
         */
        fun parse(o: JSONObject) = NewsImage(
            thumb = o.optString("thumb"),
            preview = o.optString("preview"),
            original = o.optString("original"),
        )
    }
}
