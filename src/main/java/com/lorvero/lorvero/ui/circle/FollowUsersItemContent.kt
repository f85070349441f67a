package com.lorvero.lorvero.ui.circle

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Renders one row of the list and requests the next page when the last row appears.
 */
class FollowUsersItemContent(
    private val items: List<FollowUser>,
    private val onOpenUser: (FollowUser) -> Unit,
    private val scope: CoroutineScope,
    private val itemsState: MutableState<List<FollowUser>>,
    private val loadingState: MutableState<Boolean>,
    private val hasMoreState: MutableState<Boolean>,
    private val pageState: MutableIntState,
    private val type: String,
    private val userId: Int,
    private val pendingCountState: MutableIntState,
    private val loadedState: MutableState<Boolean>
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        // Reads from the list this content was built with, not itemsState.
        val user = items[index]
        FollowRow(
            user = user,
            showAction = user.relation != "self",
            onOpen = { onOpenUser(user) },
            onAction = followUserAction(user, scope, itemsState)
        )
        // Load the next page once the last loaded item is shown
        LaunchedEffect(user.id) {
            // Checks against the current state list, so a row no longer last does not reload; an
            // empty list gives null and never matches.
            if (user.id == itemsState.value.lastOrNull()?.id) {
                loadFollowUsers(
                    loadingState, hasMoreState, type, userId, pageState,
                    pendingCountState, itemsState, loadedState, reset = false
                )
            }
        }
    }
}
