/*
 * Callable object that, when invoked, stores the given post's id in the commentPostId state.
 */
package com.lorvero.lorvero.ui.forex

import androidx.compose.runtime.MutableState

private class ForexSetCommentPostIdAction(
    private val post: FXPost,
    private val commentPostId: MutableState<Int?>
) : () -> Unit {
    override fun invoke() {
        commentPostId.value = post.id
    }
}
