package com.lorvero.lorvero.ui.agent

/** 代理店から見た傘下ユーザー1件。 */
data class AgentSub(
    val userId: Int,
    val nickname: String,
    val avatarUrl: String?,
    val since: String,
    val bonusStatus: String?,
    val unlockProgress: AgentProgress?,
    val headsCount: Int = 0,
    val todayCounted: Int = 0,
    val upgradeRound: Int = 1,
    val upgradePassed: Int = 0,
)
