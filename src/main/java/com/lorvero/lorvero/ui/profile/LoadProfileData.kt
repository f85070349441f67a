/*
 * Starts the stats, banner and agent-level loads as three independent coroutines in the given
 * scope, so one's failure or delay doesn't block the others.
 */
package com.lorvero.lorvero.ui.profile

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

fun loadProfileData(
    scope: CoroutineScope,
    stats: MutableState<MyStats>,
    bannerUrl: MutableState<String?>,
    bannerTarget: MutableState<String?>,
    agentLevel: MutableState<String?>,
) {
    scope.launch { loadStats(stats) }
    scope.launch { loadBanner(bannerUrl, bannerTarget) }
    scope.launch { loadAgentLevel(agentLevel) }
}
