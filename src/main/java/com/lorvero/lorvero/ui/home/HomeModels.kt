/*
 * Parses home-entry target strings into HomeRoute values and returns null when a target gives no
 * route; a private helper also maps JSONArray objects to a list.
 */
package com.lorvero.lorvero.ui.home

import org.json.JSONArray
import org.json.JSONObject

/** target 协议解析: "url:<地址>" → 外链; "native:<key>[?<参数>]" → 原生页, query 为 "key=<key>[&<参数>]";
 *  其余非空 target 仅在 bareKeyAsNative=true 时按 key 走原生页. */
fun parseHomeTarget(target: String?, title: String, bareKeyAsNative: Boolean = false): HomeRoute? {
    if (target.isNullOrBlank()) return null
    if (target.startsWith("url:")) return HomeRoute.Url(target.removePrefix("url:"))
    if (target.startsWith("native:")) {
        val body = target.removePrefix("native:")
        // For "native:shop?id=3" the key is "shop", extra is "id=3" and the query is
        // "key=shop&id=3"; only the first '?' splits.
        val cut = body.indexOf('?')
        val key = if (cut >= 0) body.substring(0, cut) else body
        val extra = if (cut >= 0) body.substring(cut + 1) else ""
        // "native:?a=1" has a blank key and yields null.
        return if (key.isBlank()) null
        else HomeRoute.Native(title, "key=" + key + if (extra.isNotEmpty()) "&$extra" else "")
    }
    return if (bareKeyAsNative) HomeRoute.Native(title, "key=$target") else null
}

/**
 * A null array gives an empty list, and both non-object elements and null results of f are
 * dropped.
 */
private fun <T> JSONArray?.map(f: (JSONObject) -> T?): List<T> {
    if (this == null) return emptyList()
    val out = ArrayList<T>()
    for (i in 0 until length()) optJSONObject(i)?.let(f)?.let(out::add)
    return out
}
