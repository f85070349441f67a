/*
 * Fetches the user's counters with an access token; no token, a failure or no stats object keeps
 * the previous state.
 */
package com.lorvero.lorvero.ui.profile

import androidx.compose.runtime.MutableState
import com.lorvero.lorvero.Graph
import org.json.JSONObject

suspend fun loadStats(stats: MutableState<MyStats>) {
    runCatching {
        val tok = Graph.auth.validAccessToken() ?: return@runCatching
        val body = Graph.api.get("/api/v1/app-my-stats.php", tok)
        val s = JSONObject(body).optJSONObject("stats") ?: return@runCatching
        // optInt yields 0 for any absent or non-numeric field.
        stats.value = MyStats(s.optInt("following"), s.optInt("fans"), s.optInt("moments"), s.optInt("comments"), s.optInt("growth"))
    }
}
