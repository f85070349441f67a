/*
 * Immutable holder for one user's invite state: code, optional cash (in cents) or points reward,
 * qualification thresholds, referral counts and share-link statistics.
 */
package com.lorvero.lorvero.ui.invite

data class InviteInfo(
    val code: String,
    val isAgent: Boolean,
    val rewardCashCents: Int?,
    val rewardPoints: Int?,
    val activeDaysNeed: Int,
    val windowDays: Int,
    val statTotal: Int,
    val statQualified: Int,
    val statPending: Int,
    val canBind: Boolean,
    val myBindingStatus: String?,
    val inviteUrl: String = "",
    val shareCount: Int = 0,
    val clickPv: Int = 0,
    val clickUv: Int = 0,
)
