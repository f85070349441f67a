/*
 * Fetches the summary with a valid token and publishes it to Compose state.
 */
package com.lorvero.lorvero.ui.agent

import androidx.compose.runtime.MutableState
import com.lorvero.lorvero.Graph

/** 加载经纪人概览，失败时置空 */
internal suspend fun loadAgentSummary(summary: MutableState<AgentSummary?>) {
    // Without a token, returns and leaves the old summary in place.
    val tok = Graph.auth.validAccessToken() ?: return
    summary.value = runCatching { AgentService.summary(tok) }.getOrNull()
}
