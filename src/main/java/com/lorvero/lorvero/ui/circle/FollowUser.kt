/*
 * Holds one user's data, whose relation and requested flag can change in place.
 */
package com.lorvero.lorvero.ui.circle

data class FollowUser(
    val id: Int,
    val nickname: String,
    val avatarUrl: String?,
    val bio: String?,
    var relation: String,
    var requested: Boolean
)
