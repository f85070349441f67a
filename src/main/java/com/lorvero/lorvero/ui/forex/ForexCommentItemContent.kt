/*
 * Renders one top-level comment of a lazy list and then its replies as rows, turning each row's
 * actions into shared state. Reply and report clicks only store the chosen comment in replyTarget
 * or reportTarget for the surrounding screen to act on. Remove clicks pass that comment, the
 * shared comments list and onCountChanged to submitCommentCountAction.
 */
package com.lorvero.lorvero.ui.forex

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

/**
 * replyTarget and reportTarget are only written here, from click lambdas.
 */
class ForexCommentItemContent(private val items: List<FXComment>, private val coroutineScope: CoroutineScope, private val postId: Int, private val onCountChanged: (Int) -> Unit, private val replyTarget: MutableState<FXComment?>, private val reportTarget: MutableState<FXComment?>, private val comments: MutableState<List<FXComment>>) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // index must lie within items, or this lookup throws.
        val comment = items[index]
        CommentRow(
            comment = comment,
            isReply = false,
            onReply = { replyTarget.value = comment },
            onReport = { reportTarget.value = comment },
            onRemove = { submitCommentCountAction(comment, coroutineScope, postId, onCountChanged, comments) },
        )
        // Replies are drawn flat after their parent, in list order, and report and remove target
        // the reply itself.
        comment.replies.forEach { reply ->
            CommentRow(
                comment = reply,
                isReply = true,
                // Replies are answered in the parent comment's thread
                onReply = { replyTarget.value = comment },
                onReport = { reportTarget.value = reply },
                onRemove = { submitCommentCountAction(reply, coroutineScope, postId, onCountChanged, comments) },
            )
        }
        // One gap after the whole thread keeps a comment and its replies visually grouped.
        Spacer(Modifier.height(6.dp))
    }
}
