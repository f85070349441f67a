/*
 * Shows interaction notices for one group as a page-numbered list. noticesScreenLoad owns the
 * paging rules and writes into state remembered by NoticesScreen. On entry the screen loads the
 * first page and then marks the group read; it appends pages when the last row becomes visible.
 * Unread notices get a red dot, and an empty result after loading shows a hint instead of the
 * list.
 */
package com.lorvero.lorvero.ui.messages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvero.lorvero.Graph
import com.lorvero.lorvero.ui.common.EmptyHint
import com.lorvero.lorvero.ui.theme.LorveroRed

/**
 * 加载互动通知：appendMore 时取下一页接在后面，否则从第 1 页重新加载。失败时保留原列表。
 */
suspend fun noticesScreenLoad(
    group: String,
    page: MutableState<Int>,
    items: MutableState<List<InteractionItem>>,
    hasMore: MutableState<Boolean>,
    appendMore: Boolean,
) {
    // Appending stops once the server reports no more pages; a reload always fetches.
    if (appendMore && !hasMore.value) return
    val token = Graph.auth.validAccessToken() ?: return
    // E.g. with page 2 loaded, an append asks for 3, while a reload asks for 1.
    val next = if (appendMore) page.value + 1 else 1
    runCatching { ChatService.fetchInteractions(next, group, token) }
        .onSuccess { p ->
            items.value = if (appendMore) (items.value + p.items).distinctBy { it.id } else p.items
            // page advances only on success, so a failed fetch retries the same number next time.
            page.value = next
            hasMore.value = p.hasMore
        }
}

/** 互动通知（点赞、评论等）：进入时加载并标为已读，滑到底加载下一页。 */
@Composable
fun NoticesScreen(group: String = "interaction") {
    val items = remember { mutableStateOf<List<InteractionItem>>(emptyList()) }
    // 0 means no page has been loaded yet.
    val page = remember { mutableIntStateOf(0) }
    val hasMore = remember { mutableStateOf(false) }
    val loaded = remember { mutableStateOf(false) }
    val listState = rememberLazyListState()

    // Keyed on group, so a different group reloads from scratch and is marked read in turn.
    LaunchedEffect(group) {
        loadNoticesFirstPage(group, page, items, hasMore)
        loaded.value = true
        // Marking read comes after the first page is loaded, so the dots reflect each item's state
        // before this visit.
        Graph.auth.validAccessToken()?.let { ChatService.markInteractionsRead(group, it) }
    }
    val atEnd by remember { derivedStateOf { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index == listState.layoutInfo.totalItemsCount - 1 } }
    // Also keyed on the list size, so the check repeats after each appended page while the bottom
    // stays visible.
    LaunchedEffect(atEnd, items.value.size) {
        if (atEnd && hasMore.value) noticesScreenLoad(group, page, items, hasMore, appendMore = true)
    }

    // Before the first load completes, an empty list renders an empty LazyColumn rather than the
    // hint.
    if (loaded.value && items.value.isEmpty()) { EmptyHint("暂无互动消息"); return }
    LazyColumn(state = listState, modifier = Modifier.fillMaxSize()) {
        items(items.value, key = { it.id }) { n ->
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp), verticalAlignment = Alignment.Top) {
                // Unread notices carry a red dot.
                Spacer(Modifier.padding(top = 6.dp).size(8.dp).clip(CircleShape).background(if (n.isRead) Color.Transparent else LorveroRed))
                Spacer(Modifier.width(10.dp))
                Column(Modifier.weight(1f)) {
                    Text(n.title, fontSize = 15.sp)
                    // Notices without content skip both the text and its spacer.
                    n.content?.let {
                        Spacer(Modifier.height(4.dp))
                        Text(it, fontSize = 13.sp, color = Color(0xFF888888), maxLines = 2)
                    }
                    Spacer(Modifier.height(4.dp))
                    Text(conversationTimeText(n.createdAt), fontSize = 11.sp, color = Color(0xFFAAAAAA))
                }
            }
            HorizontalDivider(color = Color(0xFFF0F0F0))
        }
    }
}
