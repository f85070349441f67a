/*
 * Shows a merchant the chat conversations that customers have opened with them, and opens a chat
 * room when one is tapped. A keyed LaunchedEffect pages through ChatService conversations and
 * keeps those of type "merchant" whose peer kind is "user". The result goes into Compose state
 * that chooses between a spinner, failure text, an empty hint and the list. Tapping a row stores
 * it in selected, which composes ChatRoomScreen; leaving the room clears the selection, bumps
 * refreshTick to rerun the load and asks ChatStore to refresh its list.
 */
package com.lorvero.lorvero.ui.merchant

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChatBubbleOutline
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvero.lorvero.Graph
import com.lorvero.lorvero.ui.messages.ChatConversation
import com.lorvero.lorvero.ui.messages.ChatRoomScreen
import com.lorvero.lorvero.ui.messages.ChatService
import com.lorvero.lorvero.ui.messages.ChatStore
import com.lorvero.lorvero.ui.messages.ConversationRow
import com.lorvero.lorvero.ui.messages.FullScreenPage

/**
 * 商家「咨询消息」：收拢所有顾客发起的商家会话，点开进聊天室。
 */
@Composable
fun MerchantInquiriesScreen(onDismiss: () -> Unit) {
    // Holds the filtered conversations and is kept across refreshes, so a failed reload with a
    // non-empty list does not set loadFailed.
    val inquiries = remember { mutableStateOf<List<ChatConversation>>(emptyList()) }
    // Set true only after a successful load and never reset, so later reloads keep showing the old
    // list instead of the spinner.
    val loaded = remember { mutableStateOf(false) }
    // Checked before the list in the when below, so once true the failure text replaces any loaded
    // rows.
    val loadFailed = remember { mutableStateOf(false) }
    // 当前打开的会话
    val selected = remember { mutableStateOf<ChatConversation?>(null) }
    // 每次从聊天室返回都递增一次，触发列表重新加载
    val refreshTick = remember { mutableStateOf(0) }

    // Keyed on the tick, so it runs once on first composition, and each change cancels any running
    // load and starts a new one.
    LaunchedEffect(refreshTick.value) {
        val token = Graph.auth.validAccessToken()
        // Without a token no request is made, and loadFailed is set even if a list is already
        // shown.
        if (token == null) {
            loadFailed.value = true
            return@LaunchedEffect
        }
        // 按 cursor 分页拉取，最多 10 页
        val result = runCatching {
            // Local to the runCatching block, so pages fetched before an exception are discarded
            // along with it.
            val all = mutableListOf<ChatConversation>()
            var cursor: Int? = null
            // Caps paging at 10 requests; if every page reports more, the first 10 pages are kept,
            // while hasMore false on page 3 returns the items of 3 pages.
            repeat(10) {
                val page = ChatService.fetchConversations(cursor, token)
                all.addAll(page.items)
                // Stops on either signal, so a page that claims more but gives no cursor ends the
                // loop.
                if (!page.hasMore || page.nextCursor == null) return@runCatching all
                cursor = page.nextCursor
            }
            all
        }
        // 只保留顾客（user）发起的商家会话
        result.onSuccess { all ->
            inquiries.value = all.filter { it.type == "merchant" && it.peer?.kind == "user" }
            loaded.value = true
            // Clears a failure left by an earlier attempt so the list can show again.
            loadFailed.value = false
        }
        // 刷新失败时保留已加载的列表，只有列表为空才显示失败
        if (result.isFailure && inquiries.value.isEmpty()) loadFailed.value = true
    }

    FullScreenPage(title = "咨询消息", onBack = onDismiss) {
        when {
            // The spinner appears only before the first outcome, because loaded never goes back to
            // false.
            !loaded.value && !loadFailed.value -> {
                Box(
                    Modifier
                        .fillMaxWidth()
                        .padding(top = 80.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator(color = Color(0xFFE05A25))
                }
            }
            loadFailed.value -> {
                Text(
                    "加载失败，下拉重试",
                    color = Color(0xFF999999),
                    modifier = Modifier
                        .padding(top = 80.dp)
                        .align(Alignment.CenterHorizontally),
                )
            }
            // Reached when a load succeeded but the filter left nothing.
            inquiries.value.isEmpty() -> {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 80.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Icon(
                        Icons.Filled.ChatBubbleOutline,
                        contentDescription = null,
                        tint = Color(0xFFCCCCCC),
                        modifier = Modifier.size(40.dp),
                    )
                    Spacer(modifier = Modifier.height(10.dp))
                    Text("暂无顾客咨询", color = Color(0xFF999999), fontSize = 14.sp)
                    Spacer(modifier = Modifier.height(4.dp))
                    Text(
                        "顾客在你的信息或店铺点「在线聊」后，会话会出现在这里",
                        color = Color(0xFFBBBBBB),
                        fontSize = 12.sp,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.padding(horizontal = 40.dp),
                    )
                }
            }
            else -> {
                // weight(1f) lets the list take the remaining height of the column that
                // FullScreenPage provides.
                LazyColumn(modifier = Modifier.weight(1f)) {
                    items(inquiries.value.size) { i ->
                        val conversation = inquiries.value[i]
                        // clickable comes before padding, so the padded area is tappable too.
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { selected.value = conversation }
                                .padding(horizontal = 14.dp, vertical = 10.dp),
                        ) {
                            ConversationRow(conversation)
                        }
                    }
                }
            }
        }
    }

    // Composed only while a conversation is selected, and its back callback closes it and triggers
    // the reload.
    selected.value?.let { conversation ->
        ChatRoomScreen(conversation = conversation, onBack = {
            selected.value = null
            refreshTick.value++
            // 通知会话列表刷新
            ChatStore.notifyListRefresh()
        })
    }
}
