/*
 * Wraps a call to toggleFollow as a no-argument function, with all six arguments captured at
 * construction, so the object can be passed wherever a () -> Unit click handler is expected.
 */
package com.lorvero.lorvero.ui.circle

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class FollowToggleClick(
    private val onNeedLogin: () -> Unit,
    private val scope: CoroutineScope,
    private val profile: MutableState<ProfileData?>,
    private val followBusy: MutableState<Boolean>,
    private val userId: Int,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        toggleFollow(onNeedLogin, scope, profile, followBusy, userId, context)
    }
}
