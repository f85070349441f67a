/*
 * Renders one lazy-list row: the post at the given index as a PostCard, then a 10 dp gap. Each of
 * the card's actions is built around that one post, with scope, context and the shared posts and
 * commentPostId state passed along. Blocking runs in scope and changes posts only if
 * ugcToggleBlock succeeds.
 */
package com.lorvero.lorvero.ui.forex

import android.content.Context
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lorvero.lorvero.ui.common.ugcToggleBlock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class PostItemContent(
    private val items: List<FXPost>,
    private val onOpenUser: (FXPost) -> Unit,
    private val scope: CoroutineScope,
    private val context: Context,
    private val commentPostId: MutableState<Int?>,
    private val posts: MutableState<List<FXPost>>,
    private val reportTarget: MutableState<Int?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        val p = items[index]
        // Reporting only stores the post's id in reportTarget; nothing is sent from here.
        PostCard(p, OpenUserAction(onOpenUser, p), OpenCommentsAction(p, commentPostId), ConfirmAction(scope, context, p, posts), HideAction(scope, p, posts), { reportTarget.value = p.id }, {
            scope.launch {
                // After blocking, drop every post by that user from the list.
                runCatching { ugcToggleBlock(p.user.id) }.onSuccess {
                    // A thrown failure is swallowed by runCatching, leaving posts as it was.
                    posts.value = posts.value.filter {
                        it.user.id != p.user.id
                    }
                }
            }
        })
        Spacer(Modifier.height(10.dp))
    }
}
