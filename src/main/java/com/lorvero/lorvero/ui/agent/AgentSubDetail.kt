package com.lorvero.lorvero.ui.agent

/** 傘下ユーザー1人分の詳細（人数・各種金額・昇格状況）。 */
data class AgentSubDetail(
    val headsCount: Int,
    val invitedCount: Int,
    val todayCounted: Int,
    val totalCounted: Int,
    val headSpreadCents: Int,
    val postSpreadCents: Int,
    val inviteSpreadCents: Int,
    val upgradeBonusCents: Int,
    val recruitBonusStatus: String?,
    val recruitBonusCents: Int,
    val upgrade: AgentUpgrade,
)
