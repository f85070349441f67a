/*
 * Immutable value for one user search result: identity, profile text, follower count and two
 * boolean flags.
 */
package com.lorvero.lorvero.ui.search

data class SearchUserItem(
    val id: Int,
    val nickname: String,
    val avatarUrl: String?,
    val bio: String?,
    val ipLocation: String?,
    val followers: Int,
    val isMerchant: Boolean,
    val isCertified: Boolean,
)
