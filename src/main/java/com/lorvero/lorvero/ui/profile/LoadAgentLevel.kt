/*
 * Fetches the agent summary and publishes its level label, or null for non-agents, into both the
 * Compose state and AgentCache.
 */
package com.lorvero.lorvero.ui.profile

import androidx.compose.runtime.MutableState
import com.lorvero.lorvero.Graph
import com.lorvero.lorvero.ui.agent.AgentCache
import com.lorvero.lorvero.ui.agent.AgentService

suspend fun loadAgentLevel(agentLevel: MutableState<String?>) {
    runCatching {
        // No token skips everything, so AgentCache.checked stays unset.
        val tok = Graph.auth.validAccessToken() ?: return@runCatching
        val res = AgentService.summary(tok)
        agentLevel.value = if (res.isAgent) res.levelLabel else null
        // 同步进缓存
        AgentCache.levelLabel = agentLevel.value
        AgentCache.checked = true
    }
}
