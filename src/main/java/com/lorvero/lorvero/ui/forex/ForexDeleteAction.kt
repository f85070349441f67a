package com.lorvero.lorvero.ui.forex

import androidx.compose.runtime.MutableState
import com.lorvero.lorvero.Graph
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class ForexDeleteAction(
    private val scope: CoroutineScope,
    private val post: FXPost,
    private val posts: MutableState<List<FXPost>>
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // Without a token this returns silently, with no toast.
            val token = Graph.auth.validAccessToken() ?: return@launch
            // The post is removed locally only after the call succeeds, so a failure keeps it
            // listed.
            runCatching { ForexService.talkDelete(token, post.id) }.onSuccess {
                posts.value = posts.value.filterNot { it.id == post.id }
            }
        }
    }
}
