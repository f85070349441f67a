/*
 * A callback that hands this comment, the login callback, the coroutine scope and the user state
 * to the shared toggleLike function.
 */
package com.lorvero.lorvero.ui.learn

import androidx.compose.runtime.State
import com.lorvero.lorvero.core.AuthUser
import kotlinx.coroutines.CoroutineScope

private class ToggleLike(
    private val comment: LearnComment,
    private val onNeedLogin: () -> Unit,
    private val scope: CoroutineScope,
    private val user: State<AuthUser>,
) : () -> Unit {
    override fun invoke() {
        toggleLike(onNeedLogin, scope, user, comment)
    }
}
