/*
 * Value holder for a user's profile, binding time, and today's count against a daily cap.
 */
package com.lorvero.lorvero.ui.agent

data class AgentHead(
    val userId: Int, val nickname: String, val avatarUrl: String?,
    val boundAt: String, val todayCounted: Int, val dailyCap: Int
)
