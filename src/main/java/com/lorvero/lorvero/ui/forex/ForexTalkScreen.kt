package com.lorvero.lorvero.ui.forex

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvero.lorvero.ui.common.ReportReasonDialog
import kotlinx.coroutines.launch

/**
 * 汇友圈:全站汇评/抓面信息流,页内"写评论"。
 * 复用 [ReportReasonDialog] 举报评论。
 */

@Composable
fun ForexTalkScreen(onOpenUser: (userId: Int) -> Unit) {
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    val listState = rememberLazyListState()
    var posts by remember { mutableStateOf(listOf<FXPost>()) }
    var page by remember { mutableStateOf(1) }
    var hasMore by remember { mutableStateOf(true) }
    var loading by remember { mutableStateOf(true) }
    var loadingMore by remember { mutableStateOf(false) }
    var showComposer by remember { mutableStateOf(false) }
    var commentSheet by remember { mutableStateOf<Int?>(null) }
    var reportTarget by remember { mutableStateOf<Int?>(null) }

    // 重新拉取第一页,重置页码与"是否还有更多"
    suspend fun loadFirst() {
        // On failure the current posts, page and hasMore stay as they were.
        runCatching { ForexRepository.listPosts(1) }.onSuccess { list ->
            posts = list
            page = 1
            // An empty first page turns paging off, so loadMore never asks for page 2.
            hasMore = list.isNotEmpty()
        }
    }

    // 追加下一页;没有更多或正在加载时跳过
    suspend fun loadMore() {
        // This guard stops a second page request while one is in flight. loadingMore is set before
        // the suspending call, so a repeated trigger returns here.
        if (!hasMore || loadingMore) return
        loadingMore = true
        // page advances only on a non-empty result. A failed request is dropped by runCatching, so
        // the next attempt asks for the same page again.
        runCatching { ForexRepository.listPosts(page + 1) }.onSuccess { list ->
            if (list.isEmpty()) hasMore = false
            else {
                posts = posts + list
                page += 1
            }
        }
        // This is reset on both success and failure, because runCatching never rethrows.
        loadingMore = false
    }

    // This runs once when the screen enters composition. Later reloads, such as after publishing,
    // do not show the full-screen spinner.
    LaunchedEffect(Unit) {
        loading = true
        loadFirst()
        loading = false
    }
    val reachedEnd by remember {
        derivedStateOf {
            val last = listState.layoutInfo.visibleItemsInfo.lastOrNull()
            // True only when the last visible row is the last post. The spinner and spacer rows
            // after the posts do not count toward this index.
            last?.index == posts.size - 1 && posts.isNotEmpty()
        }
    }
    // Keyed on the derived value, so this runs only when reachedEnd changes. A new load needs it
    // to turn false after rows are appended and then true again.
    LaunchedEffect(reachedEnd) {
        if (reachedEnd) loadMore()
    }

    Box(Modifier.fillMaxSize()) {
        when {
            loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = FXColor.brand)
            }
            posts.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("还没有汇评,来发第一条", color = Color(0xFF999999), fontSize = 13.sp)
            }
            else -> LazyColumn(
                state = listState,
                modifier = Modifier.fillMaxSize().padding(horizontal = 14.dp),
            ) {
                // Keys must be unique. A post id repeated across pages makes LazyColumn throw.
                items(items = posts, key = { it.id }) { p ->
                    PostRow(
                        p,
                        onOpenUser = onOpenUser,
                        onOpenComments = { commentSheet = it },
                        onReportPost = { pid ->
                            scope.launch {
                                // Post reports use a fixed reason with no dialog, and a failure is
                                // silent.
                                runCatching { ForexRepository.reportPost(pid, "引流") }
                                    .onSuccess { Toast.makeText(ctx, "已举报", Toast.LENGTH_SHORT).show() }
                            }
                        },
                        onReportComment = { reportTarget = it },
                    )
                }
                if (loadingMore) item {
                    Box(Modifier.fillMaxWidth().padding(12.dp), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(color = FXColor.brand, modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                    }
                }
                item { Spacer(Modifier.navigationBarsPadding().height(20.dp)) }
            }
        }

        // 右下 FAB:写汇评
        Box(
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(20.dp)
                .size(52.dp)
                .clip(CircleShape)
                .background(Brush.linearGradient(listOf(FXColor.brand, FXColor.accent)))
                .clickable {
                    // The composer opens only while FXSession.girlId is set.
                    if (FXSession.girlId != null) showComposer = true
                    else Toast.makeText(ctx, "请先登录", Toast.LENGTH_SHORT).show()
                },
            contentAlignment = Alignment.Center,
        ) { Icon(Icons.Filled.Edit, "写汇评", tint = Color.White) }
    }

    if (showComposer) {
        ForexTalkComposer(
            onCancel = { showComposer = false },
            onSubmit = {
                showComposer = false
                scope.launch { loadFirst() }
            },
        )
    }

    commentSheet?.let { pid ->
        ForexCommentSheet(
            postId = pid,
            onClose = { commentSheet = null },
            onOpenUser = onOpenUser,
            onReportComment = { cid ->
                posts = posts.map { p -> if (p.id == pid) p.copy(commentsCount = p.commentsCount + 1) else p }
            },
        )
    }
    // The dialog stays up while reportTarget holds a comment id. Dismissing it clears the id.
    reportTarget?.let { cid ->
        ReportReasonDialog("举报汇评", { reportTarget = null }) { reason ->
            scope.launch {
                // Unlike post reports, comment report failures show the error message.
                runCatching { ForexRepository.reportComment(cid, reason) }
                    .onSuccess { Toast.makeText(ctx, "已举报", Toast.LENGTH_SHORT).show() }
                    .onFailure { Toast.makeText(ctx, it.message ?: "举报失败", Toast.LENGTH_SHORT).show() }
            }
        }
    }
}

@Composable
private fun ForexTalkComposer(onCancel: () -> Unit, onSubmit: () -> Unit) {
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    var text by remember { mutableStateOf("") }
    Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.5f)), contentAlignment = Alignment.Center) {
        Column(Modifier.padding(28.dp).background(Color.White, RoundedCornerShape(16.dp)).padding(14.dp)) {
            Text("写汇评", fontWeight = FontWeight.Bold, fontSize = 15.sp)
            Spacer(Modifier.height(8.dp))
            // take(500) caps input at 500 chars, counted as UTF-16 units. Longer pastes are cut.
            OutlinedTextField(
                value = text, onValueChange = { text = it.take(500) },
                placeholder = { Text("今日汇评/抓面,500 字内") }, maxLines = 6, singleLine = false,
                modifier = Modifier.fillMaxWidth().height(140.dp),
            )
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.End, modifier = Modifier.fillMaxWidth()) {
                androidx.compose.material3.OutlinedButton(onClick = onCancel) { Text("取消") }
                Spacer(Modifier.width(6.dp))
                // Whitespace-only text sends nothing. On failure the composer stays open and keeps
                // the text.
                Button(onClick = {
                    val body = text.trim()
                    if (body.isNotEmpty()) scope.launch {
                        runCatching { ForexRepository.createPost(body, "general", null) }
                            .onSuccess { onSubmit() }
                            .onFailure { Toast.makeText(ctx, it.message ?: "发布失败", Toast.LENGTH_SHORT).show() }
                    }
                }, enabled = text.trim().isNotEmpty()) { Text("发布") }
            }
        }
    }
}
