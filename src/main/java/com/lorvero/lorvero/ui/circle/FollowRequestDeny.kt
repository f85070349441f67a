/*
 * Packages denial of one follow request as a no-argument callback that holds the same user, scope
 * and shared states as approval.
 */
package com.lorvero.lorvero.ui.circle

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class FollowRequestDeny(
    private val user: FollowUser,
    private val scope: CoroutineScope,
    private val items: MutableState<List<FollowUser>>,
    private val pendingCount: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        // Uses the same arguments as the approve callback except the "deny" action string.
        handleFollowRequest(scope, items, pendingCount, user, "deny")
    }
}
