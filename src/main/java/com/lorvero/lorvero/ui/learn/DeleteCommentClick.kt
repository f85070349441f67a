/*
 * Click handler that, in a coroutine, deletes one comment using a valid access token and then
 * passes itemId and the comments state to load.
 */
package com.lorvero.lorvero.ui.learn

import androidx.compose.runtime.MutableState
import com.lorvero.lorvero.Graph
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DeleteCommentClick(
    val scope: CoroutineScope,
    val comment: LearnComment,
    val itemId: Int,
    val comments: MutableState<List<LearnComment>>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            runCatching {
                val auth = Graph.auth
                // Without a token the click does nothing, and runCatching hides any failure from
                // the delete or the load.
                val token = auth.validAccessToken() ?: return@launch
                LearnService.itemCommentDelete(comment.id, token)
                load(itemId, comments)
            }
        }
    }
}
