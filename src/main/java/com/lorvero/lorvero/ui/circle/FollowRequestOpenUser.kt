/*
 * Binds one user to an open-user callback, passing only that user's id.
 */
package com.lorvero.lorvero.ui.circle

internal class FollowRequestOpenUser(
    private val onOpenUser: (Int) -> Unit,
    private val user: FollowUser,
) : () -> Unit {
    override fun invoke() {
        onOpenUser(user.id)
    }
}
