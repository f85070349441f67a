/*
 * Wraps the deletion of one comment as a no-argument function, holding everything deleteComment
 * needs for the call.
 */
package com.lorvero.lorvero.ui.forex

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

private class DeleteCommentAction(
    private val comment: FXComment,
    private val scope: CoroutineScope,
    private val postId: Int,
    private val onCountChanged: (Int) -> Unit,
    private val comments: MutableState<List<FXComment>>
) : () -> Unit {
    override fun invoke() {
        // Only the captured comment's id is passed on, not the comment itself.
        deleteComment(scope, postId, onCountChanged, comments, comment.id)
    }
}
