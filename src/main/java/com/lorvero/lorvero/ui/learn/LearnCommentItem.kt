/*
 * Renders one root comment and its nested replies as CommentRow entries, and gives each row its
 * own reply, like, play, delete and report handlers. The handlers either write into state holders
 * passed in by the caller (reply target, report target, playing id, comment list) or launch
 * network calls on the given scope, and runCatching swallows any failure. Each handler is
 * remembered against the comment or reply it acts on, so rows keep the same lambdas across
 * recompositions.
 */
package com.lorvero.lorvero.ui.learn

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.lorvero.lorvero.core.AuthUser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun LazyItemScope.LearnCommentItem(
    comment: LearnComment,
    userState: State<AuthUser?>,
    onNeedLogin: () -> Unit,
    scope: CoroutineScope,
    player: LearnPlayer,
    itemId: Int,
    playingIdState: MutableState<Int?>,
    replyToState: MutableState<LearnComment?>,
    commentsState: MutableState<List<LearnComment>>,
    reportTargetState: MutableState<LearnComment?>,
) {
    val user = userState.value
    // Reading both values during composition makes the rows recompose when the user or the playing
    // id changes.
    val playingId = playingIdState.value
    val onReply: () -> Unit = remember(comment) {
        { replyToState.value = comment }
    }
    // Checks userState when tapped rather than the captured user, so a login that happens after
    // composition is honoured.
    val onLike: () -> Unit = remember(userState, onNeedLogin, scope, comment) {
        {
            if (userState.value == null) onNeedLogin()
            else scope.launch { runCatching { learnCommentLike(comment.id) } }
        }
    }
    val onPlay: () -> Unit = remember(comment, player, scope) {
        {
            scope.launch {
                // Tapping the row that is playing stops it. Otherwise the id is set (for example
                // to 7) and reset to null once play returns or throws.
                if (playingIdState.value == comment.id) { player.stop(); playingIdState.value = null }
                else {
                    playingIdState.value = comment.id
                    runCatching { player.play(learnCommentMediaUrl(comment.audioUrl)) }
                    playingIdState.value = null
                }
            }
        }
    }
    val onDelete: () -> Unit = remember(scope, comment, itemId) {
        {
            scope.launch {
                runCatching {
                    learnCommentDelete(itemId, comment.id)
                    // Runs only if the delete call did not throw, and drops the root plus any
                    // top-level entry whose parentId equals its id.
                    commentsState.value = commentsState.value.filterNot { (it.id == comment.id) || (it.parentId == comment.id) }
                }
                Unit
            }
        }
    }
    val onReport: () -> Unit = remember(comment) {
        { reportTargetState.value = comment }
    }
    // Level 0 is the root indent, and the ownership flag compares the signed-in user's id with the
    // comment's author id.
    CommentRow(comment, 0, user?.id == comment.userId, playingId == comment.id, onReply, onLike, onPlay, onDelete, onReport)
    // 回复以缩进层级 1 显示在根评论下方
    for (reply in comment.replies) {
        val onReplyReply: () -> Unit = remember(reply) {
            { replyToState.value = reply }
        }
        val onReplyLike: () -> Unit = remember(userState, onNeedLogin, scope, reply) {
            {
                if (userState.value == null) onNeedLogin()
                else scope.launch { runCatching { learnCommentLike(reply.id) } }
            }
        }
        // Root and replies share one playingIdState, so at most one of them is marked as playing.
        val onReplyPlay: () -> Unit = remember(reply, player, scope) {
            {
                scope.launch {
                    if (playingIdState.value == reply.id) { player.stop(); playingIdState.value = null }
                    else {
                        playingIdState.value = reply.id
                        runCatching { player.play(learnCommentMediaUrl(reply.audioUrl)) }
                        playingIdState.value = null
                    }
                }
            }
        }
        val onReplyDelete: () -> Unit = remember(scope, reply, itemId) {
            {
                scope.launch {
                    runCatching {
                        learnCommentDelete(itemId, reply.id)
                        // Same as root deletion: removes the reply and any entry whose parent it
                        // is, both from the list and from each root's nested replies, where replies live.
                        commentsState.value = commentsState.value.filterNot { (it.id == reply.id) || (it.parentId == reply.id) }
                            .map { root -> root.copy(replies = root.replies.filterNot { (it.id == reply.id) || (it.parentId == reply.id) }) }
                    }
                    Unit
                }
            }
        }
        val onReplyReport: () -> Unit = remember(reply) {
            { reportTargetState.value = reply }
        }
        CommentRow(reply, 1, user?.id == reply.userId, playingId == reply.id, onReplyReply, onReplyLike, onReplyPlay, onReplyDelete, onReplyReport)
    }
}
