/*
 * A callback that hands this reply to the shared toggleLike function; unlike ToggleLike, the user
 * state it holds may be null.
 */
package com.lorvero.lorvero.ui.learn

import androidx.compose.runtime.State
import com.lorvero.lorvero.core.AuthUser
import kotlinx.coroutines.CoroutineScope

private class ToggleLikeReply(
    private val reply: LearnComment,
    private val onNeedLogin: () -> Unit,
    private val scope: CoroutineScope,
    private val user: State<AuthUser?>,
) : () -> Unit {
    override fun invoke() {
        toggleLike(onNeedLogin, scope, user, reply)
    }
}
