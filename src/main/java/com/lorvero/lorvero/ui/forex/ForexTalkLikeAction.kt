package com.lorvero.lorvero.ui.forex

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.lorvero.lorvero.Graph
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class ForexTalkLikeAction(
    private val scope: CoroutineScope,
    private val context: Context,
    private val post: FXPost,
    private val posts: MutableState<List<FXPost>>
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            val token = Graph.auth.validAccessToken()
            // Without a token, a toast is shown and no request is sent.
            if (token == null) {
                Toast.makeText(context, "请先登录", Toast.LENGTH_SHORT).show()
                return@launch
            }
            // Failures leave the list unchanged. On success only the matching post takes the
            // returned liked state and count, and a new list is assigned.
            runCatching { ForexService.talkLike(token, post.id) }.onSuccess { (liked, likeCount) ->
                posts.value =
                    posts.value.map { if (it.id == post.id) it.copy(liked = liked, likeCount = likeCount) else it }
            }
        }
    }
}
