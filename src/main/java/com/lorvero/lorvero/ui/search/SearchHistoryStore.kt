/*
 * Stores recent queries as one newline-joined preference string, newest first, capped at 20.
 */
package com.lorvero.lorvero.ui.search

import android.content.Context
import android.content.SharedPreferences

// 最近搜索历史（最多 20 条，本地持久化）
object SearchHistoryStore {
    private fun prefs(context: Context) =
        context.getSharedPreferences("search_history", Context.MODE_PRIVATE)

    fun all(context: Context): List<String> =
        prefs(context).getString("list", "")!!.split('\n').filter { it.isNotEmpty() }

    fun record(context: Context, query: String) {
        val q = query.trim()
        if (q.isEmpty()) return
        // A repeated query moves to the front; for example, recording "b" over [a, b, c] gives [b,
        // a, c].
        val next = (listOf(q) + all(context).filter { it != q }).take(20)
        prefs(context).edit().putString("list", next.joinToString("\n")).apply()
    }

    fun clear(context: Context) {
        prefs(context).edit().clear().apply()
    }
}
