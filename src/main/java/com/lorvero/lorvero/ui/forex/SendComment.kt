/*
 * Posts a comment, or a reply when a reply target is set, for one post. On success it clears the
 * input and reply target and reloads the comments. The sending flag stays true for the whole
 * attempt.
 */
package com.lorvero.lorvero.ui.forex

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.lorvero.lorvero.Graph

private suspend fun sendComment(
    context: Context,
    sending: MutableState<Boolean>,
    postId: Int,
    text: String,
    replyTarget: MutableState<FXComment?>,
    input: MutableState<String>,
    onCountChanged: (Int) -> Unit,
    comments: MutableState<List<FXComment>>
) {
    sending.value = true
    val token = Graph.auth.validAccessToken()
    if (token == null) {
        Toast.makeText(context, "请先登录", Toast.LENGTH_SHORT).show()
        // This early return skips the final reset, so the flag is cleared here as well.
        sending.value = false
        return
    }
    runCatching {
        // With no reply target, both parentId and replyUserId are null.
        ForexService.talkCommentAdd(
            token,
            postId,
            text,
            parentId = replyTarget.value?.id,
            replyUserId = replyTarget.value?.user?.id
        )
    }.onSuccess {
        input.value = ""
        replyTarget.value = null
        // The comments are reloaded only after a successful send.
        load(postId, onCountChanged, comments)
    }.onFailure {
        // Falls back to a fixed text when the exception has no message.
        Toast.makeText(context, it.message ?: "发送失败", Toast.LENGTH_SHORT).show()
    }
    // Runs after either outcome, so a failed send also clears the flag.
    sending.value = false
}
