/*
 * Stores view history as one JSON array string under the key list in shared preferences, newest
 * first. record rebuilds and rewrites the whole array on each call, all parses it back, and clear
 * empties the file.
 */
package com.lorvero.lorvero.ui.profile

import android.content.Context

// 纯本地的浏览历史：看过就记到设备本地，最多保留 100 条。
object ViewHistoryStore {

  private fun prefs(context: Context) =
    context.getSharedPreferences("view_history", Context.MODE_PRIVATE)

  /**
   * 异常吞掉不影响主流程。
   */
  fun record(context: Context, type: String, id: Int, title: String, imageUrl: String?, price: String?) {
    runCatching {
      val key = "$type-$id"
      // Viewing key goods-5 again drops its old entry, so it is re-added only once, at the front.
      val old = all(context).filterNot { it.optString("key") == key }  // 去重：同一个就挪到最前
      val arr = org.json.JSONArray().apply {
        put(org.json.JSONObject().apply {
          put("key", key); put("type", type); put("id", id)
          put("title", title); put("image_url", imageUrl ?: ""); put("price", price ?: "")
          put("at", System.currentTimeMillis())
        })
        // Taking 99 old entries plus the new one caps the list at 100.
        old.take(99).forEach { put(it) }   // 保留最近 99 条，连上最新 1 条 = 100
      }
      prefs(context).edit().putString("list", arr.toString()).apply()
    }
  }

  /** 解析失败返回空列表；不是对象的条目跳过。 */
  fun all(context: Context): List<org.json.JSONObject> = runCatching {
    val arr = org.json.JSONArray(prefs(context).getString("list", "[]"))
    (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
  }.getOrDefault(emptyList())

  fun clear(context: Context) { prefs(context).edit().clear().apply() }
}
