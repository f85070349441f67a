/*
 * Holds an agent's rates, cent amounts by settlement state, post counts, related people and
 * optional upgrade progress; every field except isAgent has an empty default, so a non-agent needs
 * only that flag.
 */
package com.lorvero.lorvero.ui.agent

data class AgentSummary(
    val isAgent: Boolean,
    val levelLabel: String = "", val headRateCents: Int = 0, val personalRateCents: Int = 0, val postRateCents: Int = 0,
    val pendingCents: Int = 0, val inSettlementCents: Int = 0, val paidCents: Int = 0, val settledCents: Int = 0, val lockedCents: Int = 0,
    val postsToday: Int = 0, val postsTotal: Int = 0,
    val heads: List<AgentHead> = emptyList(),
    val subAgents: List<AgentSub> = emptyList(),
    val invitedUsers: List<AgentInvitedUser> = emptyList(),
    val upgrade: AgentUpgrade? = null,
)
