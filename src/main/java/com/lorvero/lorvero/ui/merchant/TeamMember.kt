/*
 * One team member's id and nickname, with an optional avatar, position and join time.
 */
package com.lorvero.lorvero.ui.merchant

data class TeamMember(
    val userId: Int,
    val nickname: String,
    val avatarUrl: String?,
    val position: String?,
    val joinedAt: String?,
)
