/*
 * A zero-argument callback that, when invoked, launches a coroutine in the given scope to delete
 * one comment and refresh the item's comment list state.
 */
package com.lorvero.lorvero.ui.learn

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import com.lorvero.lorvero.Graph

// Deletes the comment and reloads the list; failures are swallowed.
private class DeleteComment(
    private val scope: CoroutineScope,
    private val comment: LearnComment,
    private val itemId: Int,
    private val comments: MutableState<List<LearnComment>>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            runCatching {
                // Without a valid access token the coroutine ends quietly, so nothing is deleted
                // or reloaded.
                val t = Graph.auth.validAccessToken() ?: return@launch
                LearnService.itemCommentDelete(comment.id, t)
                // Reached only if the delete call did not throw, so a failed delete also skips the
                // reload.
                load(itemId, comments)
            }
        }
    }
}
