/*
 * Shows the user's conversations as a cursor-paged list. Its state (items, nextCursor, hasMore)
 * lives in ConversationListScreen and is handed to each loader and action. The first page loads on
 * entry, and later pages load when the last row becomes visible. Pushed chat events and refresh
 * signals from ChatStore feed collectors bound to the same state. Each row can be swiped left to
 * reveal pin, mute and delete; tapping an action closes the row before running it, and tapping the
 * row opens the chat or, if the row is swiped open, closes it.
 */
package com.lorvero.lorvero.ui.messages

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.lorvero.lorvero.Graph
import com.lorvero.lorvero.ui.common.EmptyHint
import com.lorvero.lorvero.ui.theme.LorveroRed
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

/**
 * 加载会话列表：reset 时从头取第一页并替换列表，否则按 nextCursor 取下一页并接在后面。
 * 失败时保留原列表。
 */
suspend fun conversationListLoad(
    nextCursor: MutableState<Int>,
    items: MutableState<List<ChatConversation>>,
    hasMore: MutableState<Boolean>,
    reset: Boolean,
) {
    // Appending is skipped once the server reports no more pages; a reset always fetches.
    if (!reset && !hasMore.value) return
    val token = Graph.auth.validAccessToken() ?: return
    // A null cursor asks for the first page; otherwise the cursor saved from the previous page is
    // sent.
    runCatching { ChatService.fetchConversations(if (reset) null else nextCursor.value, token) }
        .onSuccess { page ->
            items.value = if (reset) page.items else (items.value + page.items).distinctBy { it.id }
            // The API has no cursor on the last page; the state keeps 0 then, and hasMore stops paging.
            nextCursor.value = page.nextCursor ?: 0
            hasMore.value = page.hasMore && page.nextCursor != null
        }
}

fun setConversationListRefreshing(state: MutableState<Boolean>, v: Boolean) {
    state.value = v
}

/** 一行会话：头像、名称、时间、最后一条预览、未读角标，置顶 / 免打扰标记。 */
@Composable
fun ConversationRow(conversation: ChatConversation) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // The Box lets the unread badge overlap the avatar's top-right corner.
        Box {
            val avatar = conversation.peer?.avatar
            val mod = Modifier.size(48.dp).clip(RoundedCornerShape(6.dp))
            // Without an avatar URL, a gray square of the same size and shape stands in.
            if (avatar != null) AsyncImage(model = avatar, contentDescription = null, contentScale = ContentScale.Crop, modifier = mod)
            else Box(mod.background(Color(0xFFCCCCCC)))
            if (conversation.unreadCount > 0) {
                // Muted conversations show a dot instead of the count.
                val badge = Modifier.align(Alignment.TopEnd).offset(x = 6.dp, y = (-6).dp).clip(CircleShape).background(LorveroRed)
                if (conversation.isMuted) Box(badge.size(10.dp))
                else Text(
                    if (conversation.unreadCount > 99) "99+" else conversation.unreadCount.toString(),
                    color = Color.White, fontSize = 10.sp,
                    modifier = badge.padding(horizontal = 5.dp, vertical = 1.dp),
                )
            }
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The name takes the leftover width so the time stays right-aligned.
                Text(conversation.displayName, fontSize = 16.sp, maxLines = 1, modifier = Modifier.weight(1f))
                Text(conversation.displayTime, fontSize = 11.sp, color = Color(0xFFAAAAAA))
            }
            Spacer(Modifier.height(4.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(conversation.preview, fontSize = 13.sp, color = Color(0xFF999999), maxLines = 1, modifier = Modifier.weight(1f))
                if (conversation.isPinned) Text("置顶", fontSize = 10.sp, color = Color(0xFFAAAAAA))
                if (conversation.isMuted) Text(" 免打扰", fontSize = 10.sp, color = Color(0xFFAAAAAA))
            }
        }
    }
}

/**
 * 会话列表：下拉刷新、滑到底加载下一页、收到聊天事件或刷新信号时重新加载；
 * 左滑露出置顶 / 免打扰 / 删除；点一行进入聊天室。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ConversationListScreen(onOpen: (ChatConversation) -> Unit) {
    val items = remember { mutableStateOf<List<ChatConversation>>(emptyList()) }
    val nextCursor = remember { mutableIntStateOf(0) }
    val hasMore = remember { mutableStateOf(false) }
    val refreshing = remember { mutableStateOf(false) }
    val loaded = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()

    // loaded turns true only after the first load attempt, which keeps the empty hint from
    // flashing before data arrives; the unread total is refreshed afterwards.
    LaunchedEffect(Unit) {
        loadFirstConversationPage(nextCursor, items, hasMore)
        loaded.value = true
        ChatStore.refreshUnread()
    }
    // These collectors run for as long as the screen stays composed.
    LaunchedEffect(Unit) { ChatStore.chatIncoming.collect(ConversationListPageCollector(nextCursor, items, hasMore)) }
    LaunchedEffect(Unit) { ChatStore.listRefreshes.collect(ConversationListUnitCollector(nextCursor, items, hasMore)) }

    // 滑到最后一行时取下一页。
    val atEnd by remember { derivedStateOf { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index == listState.layoutInfo.totalItemsCount - 1 } }
    // Also keyed on the list size, so after a page lands while the user is still at the bottom the
    // check runs again.
    LaunchedEffect(atEnd, items.value.size) {
        if (atEnd && hasMore.value) reloadConversationList(nextCursor, items, hasMore)
    }

    PullToRefreshBox(
        isRefreshing = refreshing.value,
        onRefresh = { scope.launch { conversationListRefresh(refreshing, nextCursor, items, hasMore) } },
        modifier = Modifier.fillMaxSize(),
    ) {
        // Before the first load finishes, an empty list shows nothing rather than the hint.
        if (loaded.value && items.value.isEmpty()) {
            EmptyHint("暂无会话")
        } else {
            LazyColumn(state = listState, modifier = Modifier.fillMaxSize()) {
                // Keys rows by id so each row's remembered swipe offset stays with its
                // conversation when the list reorders.
                items(items.value, key = { it.id }) { conv ->
                    SwipeConversationRow(
                        conversation = conv,
                        onOpen = { onOpen(conv) },
                        onPin = { scope.launch { togglePinAndReload(conv, nextCursor, items, hasMore) } },
                        onMute = { scope.launch { runThenReloadConversationList({ toggleConversationMute(conv) }, nextCursor, items, hasMore) } },
                        onHide = { scope.launch { runThenReloadConversationList({ hideConversationAndRefreshUnread(conv) }, nextCursor, items, hasMore) } },
                    )
                    // The inset lines the divider up with the text: 14dp padding + 48dp avatar +
                    // 12dp spacer = 74dp.
                    HorizontalDivider(color = Color(0xFFF0F0F0), modifier = Modifier.padding(start = 74.dp))
                }
            }
        }
    }
}

/** 可左滑的会话行：松手时过半则停在打开位置，露出右侧三个操作。 */
@Composable
private fun SwipeConversationRow(
    conversation: ChatConversation,
    onOpen: () -> Unit,
    onPin: () -> Unit,
    onMute: () -> Unit,
    onHide: () -> Unit,
) {
    // Three actions of 72dp give a fully open width of 216dp; at density 3, maxPx is 648.
    val actionWidth = 72.dp
    val maxPx = with(LocalDensity.current) { (actionWidth * 3).toPx() }
    // 0 is closed; negative values slide the foreground left, down to -maxPx when fully open.
    val offset = remember { Animatable(0f) }
    val scope = rememberCoroutineScope()
    // The explicit Unit makes close a () -> Unit instead of a lambda returning the launched Job.
    val close = { scope.launch { animateSwipeState(offset, false, maxPx) }; Unit }
    Box(Modifier.fillMaxWidth().height(72.dp)) {
        // Drawn first, so the foreground Box below covers the actions until it slides away.
        Row(Modifier.align(Alignment.CenterEnd).fillMaxHeight(), horizontalArrangement = Arrangement.End) {
            SwipeAction(if (conversation.isPinned) "取消置顶" else "置顶", Color(0xFF576B95), actionWidth) { close(); onPin() }
            SwipeAction(if (conversation.isMuted) "取消免打扰" else "免打扰", Color(0xFFFF9500), actionWidth) { close(); onMute() }
            SwipeAction("删除", LorveroRed, actionWidth) { close(); onHide() }
        }
        Box(
            Modifier
                .fillMaxSize()
                .offset { IntOffset(offset.value.roundToInt(), 0) }
                .background(if (conversation.isPinned) Color(0xFFF7F7F7) else Color.White)
                .pointerInput(conversation.id) {
                    detectHorizontalDragGestures(
                        onDragEnd = { scope.launch { animateSwipeOpen(offset, offset.value < -maxPx / 2, maxPx) } },
                        onHorizontalDrag = { _, dragAmount -> scope.launch { dragSwipeOffset(offset, dragAmount, maxPx) } },
                    )
                }
                .clickable { if (offset.value < 0f) close() else onOpen() }
                .padding(horizontal = 14.dp),
            contentAlignment = Alignment.CenterStart,
        ) {
            ConversationRow(conversation)
        }
    }
}

@Composable
private fun SwipeAction(label: String, color: Color, width: androidx.compose.ui.unit.Dp, onClick: () -> Unit) {
    Box(
        Modifier.width(width).fillMaxHeight().background(color).clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, color = Color.White, fontSize = 13.sp)
    }
}
