/*
 * Submits the upgrade request, toasts the result or error, then calls onDone after 1.2 seconds.
 */
package com.lorvero.lorvero.ui.agent

import androidx.compose.runtime.MutableState
import com.lorvero.lorvero.Graph
import kotlinx.coroutines.delay

/** 提交升级申请 */
internal suspend fun submitAgentUpgrade(
    submitting: MutableState<Boolean>,
    toast: MutableState<String?>,
    onDone: () -> Unit
) {
    // Without a token, returns early with no toast, and onDone never runs.
    val tok = Graph.auth.validAccessToken() ?: return
    submitting.value = true
    toast.value = runCatching { AgentService.applyUpgrade(tok) }
        .getOrElse { it.message ?: "提交失败" }
    submitting.value = false
    delay(1200); onDone()
}
