package com.lorvero.lorvero.ui.agent

/** 一位被邀请用户。 */
data class AgentInvitedUser(
    val userId: Int,
    val nickname: String,
    val avatarUrl: String?,
    val status: String,
    val days: Int,
    val needDays: Int,
    val boundAt: String,
)
