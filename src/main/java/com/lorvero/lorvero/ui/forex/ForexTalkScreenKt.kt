/*
 * Shows a paged forex post feed with pull-to-refresh, a banner at the top and a button for writing
 * posts. The loaded list, the page number and the end-of-feed flag live in state remembered by
 * this composable. loadFirst fills the first page on entry, on pull-to-refresh and after a post is
 * confirmed. Scrolling near the end calls loadMore for the next page. Likes and reports go to
 * ForexService, while replies and reports open a sheet or dialog keyed by the post ID held in
 * replyingTo or reportingTo.
 */
package com.lorvero.lorvero.ui.forex

import android.widget.Toast
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

import com.lorvero.lorvero.Graph

import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ForexTalkScreen(
    modifier: Modifier = Modifier,
    onItemClick: (FXPost) -> Unit = {}
) {
    // The helper functions receive these MutableState holders and write to them directly, so any
    // change they make recomposes the list.
    val posts = remember { mutableStateOf<List<FXPost>>(emptyList()) }
    val page = remember { mutableStateOf(1) }
    val hasMore = remember { mutableStateOf(true) }
    val isRefreshing = remember { mutableStateOf(false) }
    val isLoadingMore = remember { mutableStateOf(false) }

    // 发帖对话框状态
    val showPostDialog = remember { mutableStateOf(false) }
    // 回复面板、举报对话框对应的帖子 ID
    val replyingTo = remember { mutableStateOf<Int?>(null) }
    // A non-null ID opens the matching sheet or dialog below, and setting it back to null closes
    // it.
    val reportingTo = remember { mutableStateOf<Int?>(null) }

    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val listState = rememberLazyListState()

    // 首次加载
    LaunchedEffect(Unit) {
        // Keyed on Unit, so it runs once when the screen enters composition and not on
        // recomposition.
        loadFirst(posts, page, hasMore)
    }

    // 滚动到底部检测，触发加载更多
    val isAtBottom by remember {
        // Index 0 is the banner, so post i sits at list index i. With 10 posts the check turns
        // true once the last visible index reaches 8, the eighth post, which leaves a short margin
        // before the end. The isNotEmpty term keeps an empty list from counting as the bottom.
        derivedStateOf {
            val lastItem = listState.layoutInfo.visibleItemsInfo.lastOrNull()
            (lastItem?.index ?: 0) >= posts.value.size - 2 && posts.value.isNotEmpty()
        }
    }
    // Restarts only when isAtBottom changes, so staying at the bottom does not request page after
    // page. Another request needs the flag to go false and then true again.
    LaunchedEffect(isAtBottom) {
        if (isAtBottom && posts.value.isNotEmpty()) {
            loadMore(hasMore, isLoadingMore, page, posts)
        }
    }

    PullToRefreshBox(
        isRefreshing = isRefreshing.value,
        onRefresh = {
            scope.launch {
                // The indicator stays shown for the whole loadFirst call, including its token
                // lookup.
                isRefreshing.value = true
                loadFirst(posts, page, hasMore)
                isRefreshing.value = false
            }
        },
        modifier = modifier.fillMaxSize()
    ) {
        LazyColumn(
            state = listState,
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(horizontal = 16.dp)
        ) {
            // 广告位 Banner
            item { com.lorvero.lorvero.ui.forex.components.BannerAdContainer() }

            // Keys are post IDs, which Compose requires to be unique within the list. loadMore
            // removes duplicate IDs before appending for this reason.
            itemsIndexed(
                posts.value,
                key = { _, p -> p.id }
            ) { _, post ->
                ForexPostItem(
                    post = post,
                    onClick = { onItemClick(post) },
                    onLike = {
                        scope.launch {
                            // The like count is raised by one in the local list only when the
                            // server call succeeds, without reloading the page.
                            val token = Graph.auth.validAccessToken()
                            val result = ForexService.likePost(post.id, token)
                            if (result.isSuccess) {
                                // 更新列表中的点赞数
                                val updated = posts.value.map { p ->
                                    if (p.id == post.id) p.copy(likesCount = p.likesCount + 1) else p
                                }
                                posts.value = updated
                            }
                        }
                    },
                    onReply = {
                        if (Graph.auth.user.value == null) {
                            // A null user only gets a toast, and replyingTo stays unchanged, so no
                            // sheet opens.
                            Toast.makeText(context, "请先登录", Toast.LENGTH_SHORT).show()
                        } else {
                            replyingTo.value = post.id
                        }
                    },
                    onReport = {
                        if (Graph.auth.user.value == null) {
                            Toast.makeText(context, "请先登录", Toast.LENGTH_SHORT).show()
                        } else {
                            reportingTo.value = post.id
                        }
                    }
                )
            }

            // 加载更多
            if (isLoadingMore.value) {
                item { LoadingMoreIndicator() }
            }

            // 底部间距
            item { Spacer(modifier = Modifier.height(8.dp)) }
        }

        // 发帖按钮，需先登录
        FloatingActionButton(
            onClick = {
                if (Graph.auth.user.value == null) {
                    Toast.makeText(context, "请先登录", Toast.LENGTH_SHORT).show()
                } else {
                    showPostDialog.value = true
                }
            },
            modifier = Modifier.align(Alignment.BottomEnd).padding(16.dp)
        ) {
            Icon(Icons.Default.Add, contentDescription = null)
        }
    }

    // 发帖对话框，发布后重新加载第一页
    if (showPostDialog.value) {
        com.lorvero.lorvero.ui.forex.components.NewPostDialog(
            onDismiss = { showPostDialog.value = false },
            onConfirm = {
                showPostDialog.value = false
                scope.launch {
                    // Reloading replaces the whole list and resets page to 1, which drops any
                    // pages loaded by scrolling.
                    loadFirst(posts, page, hasMore)
                }
            }
        )
    }

    // 回复面板，回复数变化时同步到列表
    replyingTo.value?.let { postId ->
        com.lorvero.lorvero.ui.forex.components.ReplySheet(
            postId = postId,
            onDismiss = { replyingTo.value = null },
            onReplyCountChange = { id, count ->
                posts.value = posts.value.map { p ->
                    if (p.id == id) p.copy(repliesCount = count) else p
                }
            }
        )
    }

    // 举报对话框
    reportingTo.value?.let { postId ->
        com.lorvero.lorvero.ui.forex.components.ReportDialog(
            onDismiss = { reportingTo.value = null },
            onSubmit = { reason ->
                scope.launch {
                    // postId is the ID that opened this dialog, and the toast reports whether the
                    // server accepted the report.
                    val token = Graph.auth.validAccessToken()
                    val result = ForexService.reportPost(postId, reason, token)
                    Toast.makeText(
                        context,
                        if (result.isSuccess) "举报已提交" else "举报失败",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        )
    }
}

// ── Helper functions ──

private suspend fun loadFirst(
    posts: MutableState<List<FXPost>>,
    page: MutableState<Int>,
    hasMore: MutableState<Boolean>
) {
    val token = Graph.auth.validAccessToken()
    // Request errors are captured, so on failure posts, page and hasMore keep their previous
    // values.
    runCatching {
        ForexService.talkList(page = 1, token = token)
    }.onSuccess { (items, total) ->
        posts.value = items
        // Page returns to 1 so that the next loadMore asks for page 2. hasMore takes the Boolean
        // second component of the result.
        page.value = 1
        hasMore.value = total
    }
}

private suspend fun loadMore(
    hasMore: MutableState<Boolean>,
    isLoading: MutableState<Boolean>,
    page: MutableState<Int>,
    posts: MutableState<List<FXPost>>
) {
    // Returns early at the end of the feed or while a request is still running, so overlapping
    // bottom triggers do not fetch the same page twice.
    if (!hasMore.value || isLoading.value) return
    isLoading.value = true
    val token = Graph.auth.validAccessToken()
    // When page is 1 this asks for page 2. On success the new items are appended, IDs already
    // present are dropped while the earlier copy is kept, and page advances to 2.
    runCatching {
        ForexService.talkList(page = page.value + 1, token = token)
    }.onSuccess { (more, total) ->
        posts.value = (posts.value + more).distinctBy { it.id }
        page.value = page.value + 1
        hasMore.value = total
    }
    // Runs after both success and failure because runCatching captures the exception. A failed
    // request therefore leaves page unchanged, and a later bottom trigger asks for the same page
    // again.
    isLoading.value = false
}
