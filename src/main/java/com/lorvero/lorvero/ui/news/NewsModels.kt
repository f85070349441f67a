package com.lorvero.lorvero.ui.news

import org.json.JSONArray
import org.json.JSONObject

/** Mapeia um JSONArray para lista tipada, pulando os nulos. */
inline fun <T> JSONArray?.mapObj(transform: (JSONObject) -> T): List<T> {
    // A null array yields an empty list.
    if (this == null) return emptyList()
    val out = ArrayList<T>(length())
    // Non-object entries are skipped, so the list may be shorter than length().
    for (i in 0 until length()) optJSONObject(i)?.let { out.add(transform(it)) }
    return out
}
