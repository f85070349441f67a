/*
 * Renders one chat conversation as a full-screen page, with all state in MutableState holders that
 * ChatRoomScreen remembers and passes to the composables and suspend helpers below. Messages are
 * held newest first. The first page is fetched on entry and reversed, live events and successful
 * sends call pullNew to prepend anything newer than the first item, and the list footer calls
 * loadOlder to append pages older than the last item. Each fetch drops ids already held, and the
 * list scrolls to the bottom whenever the newest id changes. Top-bar menu items set flags that
 * open the report and block dialogs.
 */
package com.lorvero.lorvero.ui.messages

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircleOutline
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.lorvero.lorvero.Graph
import com.lorvero.lorvero.ui.common.CompactInputField
import com.lorvero.lorvero.ui.common.ReportReasonDialog
import com.lorvero.lorvero.ui.detail.ImageLightbox
import com.lorvero.lorvero.ui.theme.LorveroRed
import java.util.Date
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import org.json.JSONObject

// 单个聊天室页，以全屏页展示。
// 支持拉取历史、实时收消息、发图、已读上报，以及举报和确认对话框。
private val ChatBg = Color(0xFFEDEDED)
/**
 * Fill for outgoing text bubbles and the send button; incoming bubbles use white.
 */
private val BubbleGreen = Color(0xFF95EC69)

/**
 * Owns every state holder of the screen; the two effects keyed on conversation.id restart, and the
 * first page is fetched again, when a different conversation is passed.
 */
@Composable
fun ChatRoomScreen(conversation: ChatConversation, onBack: () -> Unit) {
    // Messages newest first: index 0 is the latest, which the reversed list draws at the bottom,
    // and the last element is the oldest, used as the cursor for older pages.
    val messages = remember { mutableStateOf<List<ChatMessage>>(emptyList()) }
    // Becomes true only after the first page loads without error; the list footer reads it when
    // deciding whether to show the end-of-history line.
    val loaded = remember { mutableStateOf(false) }
    // Whether the server reported messages older than those held; set from the first page and then
    // by each older-page fetch.
    val hasOlder = remember { mutableStateOf(false) }
    // In-flight guard for older-page fetches, so loadOlder never starts a second request while one
    // is running.
    val loadingMore = remember { mutableStateOf(false) }
    val input = remember { mutableStateOf("") }
    // True while a text or image send runs; it disables both the send text and the image button.
    val sending = remember { mutableStateOf(false) }
    // URL of the image open in the lightbox, or null when none is shown.
    val imageUrl = remember { mutableStateOf<String?>(null) }
    // 右上角菜单 + 举报 + 屏蔽确认的开关。
    val menu = remember { mutableStateOf(false) }
    val reportOpen = remember { mutableStateOf(false) }
    val blockOpen = remember { mutableStateOf(false) }
    // Collected so the screen recomposes when the signed-in user changes; only the avatar URL is
    // read, and it is drawn beside outgoing messages.
    val auth by Graph.auth.user.collectAsState()
    val me = auth?.avatar
    val context = LocalContext.current

    // 进屏：拉第一页，然后上报已读。
    LaunchedEffect(conversation.id) {
        // Without a valid token the effect ends silently, leaving the list empty and loaded false.
        val token = Graph.auth.validAccessToken() ?: return@LaunchedEffect
        // On a fetch error a notice is shown and the screen does not count as loaded.
        runCatching {
            val page = ChatService.fetchMessages(conversation.id, token = token)
            // The page arrives oldest first, so it is reversed to keep index 0 as the newest
            // message.
            messages.value = page.items.reversed()
            hasOlder.value = page.hasMore
        }.onFailure {
            // Cancellation is rethrown so that leaving the screen or switching conversation stops
            // the effect instead of showing an error toast.
            if (it is CancellationException) throw it
            Toast.makeText(context, (it as? ChatService.ChatError)?.message ?: "加载失败", Toast.LENGTH_SHORT).show()
            // Returning here skips both setting loaded and the read report.
            return@LaunchedEffect
        }
        loaded.value = true
        // Reported only after the list is filled, because markRead sends the id of the first,
        // newest message.
        markRead(conversation, messages)
    }

    // Shared by the list and the scroll effect below; item 0 is the newest message at the bottom.
    val listState = rememberLazyListState()

    // 订阅实时事件：本会话的新消息增量拉取并上报已读，撤回原地标记。
    LaunchedEffect(conversation.id) { ChatStore.chatIncoming.collect(ChatRoomEventCollector<Unit>(conversation, messages)) }

    // 只盯“最新一条的 id 变没变”，不是整份列表引用。
    val newestId = messages.value.firstOrNull()?.id
    // Keyed on the newest id, so a new message scrolls into view, while appending older pages
    // leaves the first item unchanged and does not move the list.
    LaunchedEffect(newestId) {
        if (messages.value.isNotEmpty()) listState.animateScrollToItem(0)
    }

    // 选图（系统图库）后交给发图逻辑。
    val scope = rememberCoroutineScope()
    // The picker returns null when the user backs out, and onImagePicked ignores that case.
    val pickImage = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia()
    ) { uri -> onImagePicked(scope, sending, context, conversation, messages, uri) }

    // 全屏承载，浅灰画布。
    FullScreenPage(
        title = conversation.displayName,
        onBack = onBack,
        background = ChatBg,
        // 有对方信息时才显示右上角菜单。
        trailing = conversation.peer?.let { peer -> @Composable { ChatTopBarActions(menu, peer, reportOpen, blockOpen) } },
    ) {
        // ChatBody gives the list a weight of 1, so the input row keeps its natural height at the
        // bottom and the list takes the rest.
        ChatBody(listState, me, scope, context, conversation, messages, imageUrl, hasOlder, loadingMore, loaded, pickImage, input, sending)
    }

    // The lightbox is shown while imageUrl holds a URL; dismissing it sets the URL back to null.
    imageUrl.value?.let { url ->
        ImageLightbox(images = listOf(url), startIndex = 0, onDismiss = { onPreviewDismiss(imageUrl) })
    }

    // 举报对方，按对方种类给出标题。
    conversation.peer?.let { peer ->
        if (reportOpen.value) ReportReasonDialog(
            title = if (peer.kind == "user") "举报该用户" else "举报该商家",
            onDismiss = { setDialogVisible(reportOpen, false) },
            onPick = { reason -> onReport(scope, peer, context, reason) },
        )
    }

    // 屏蔽确认对话框。
    conversation.peer?.let { peer ->
        if (blockOpen.value) AlertDialog(
            onDismissRequest = { setDialogVisible(blockOpen, false) },
            confirmButton = { ConfirmButton(scope, peer, onBack, context, blockOpen) },
            dismissButton = { BlockCancelButton(blockOpen) },
            title = ComposableSingletonsChatRoomScreen.`lambda$_1360795704`,
            text = ComposableSingletonsChatRoomScreen.`lambda$_281253657`,
        )
    }

}

/** 选图回调：取消选择时什么也不做，否则标记发送中并上传发送。 */
private fun onImagePicked(
    scope: CoroutineScope,
    sending: MutableState<Boolean>,
    context: Context,
    conversation: ChatConversation,
    messages: MutableState<List<ChatMessage>>,
    uri: Uri?,
) {
    // A null URI means the picker was cancelled, so no send starts and the busy flag is left as it
    // was.
    if (uri == null) return
    // The busy flag is set before the coroutine starts, so the image button is disabled at once;
    // sendPickedImage clears it when it finishes.
    setBusy(sending, true)
    scope.launch { sendPickedImage(sending, context, conversation, uri, messages) }
}

/** 顶栏右侧：更多按钮及其举报 / 拉黑下拉菜单。 */
@Composable
private fun ChatTopBarActions(
    menu: MutableState<Boolean>,
    peer: ChatPeer,
    reportOpen: MutableState<Boolean>,
    blockOpen: MutableState<Boolean>,
) {
    // The Box anchors the dropdown, so the menu opens next to the more button.
    Box {
        IconButton(onClick = { menu.value = true }, content = ComposableSingletonsChatRoomScreen.`lambda$_1273288037`)
        DropdownMenu(expanded = menu.value, onDismissRequest = { menu.value = false }) {
            ChatRoomScreenMenu(peer, menu, reportOpen, blockOpen)
        }
    }
}

/** 聊天页主体：上方消息列表（新消息贴底），下方输入栏（空输入时显示发图按钮，否则显示发送按钮）。 */
@Composable
private fun ColumnScope.ChatBody(
    listState: LazyListState,
    me: String?,
    scope: CoroutineScope,
    context: Context,
    conversation: ChatConversation,
    messages: MutableState<List<ChatMessage>>,
    imageUrl: MutableState<String?>,
    hasOlder: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    loaded: MutableState<Boolean>,
    launcher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    input: MutableState<String>,
    sending: MutableState<Boolean>,
) {
    // reverseLayout puts item 0 at the bottom, so the newest-first list reads oldest at the top,
    // and the footer item of chatMessageItems appears at the top as the history loader.
    LazyColumn(
        modifier = Modifier.weight(1f).fillMaxWidth(),
        state = listState,
        reverseLayout = true,
    ) {
        // The last three arguments bind in order to loadingEarlier, canLoadMore and reachedEnd:
        // hasOlder drives the footer spinner and the older-page fetch, loadingMore is the
        // in-flight guard, and loaded gates the end-of-history line.
        chatMessageItems(messages, me, scope, context, imageUrl, conversation, hasOlder, loadingMore, loaded)
    }
    HorizontalDivider(color = Color(0xFFE0E0E0))
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xFFF7F7F7))
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalAlignment = Alignment.Bottom,
    ) {
        CompactInputField(
            value = input.value,
            onValueChange = { onInputChange(input, it) },
            placeholder = "输入消息…",
            modifier = Modifier.weight(1f),
            maxLines = 5,
        )
        Spacer(Modifier.width(10.dp))
        // The image button shows while the trimmed draft is empty and the send button otherwise; a
        // draft of three spaces still shows the image button.
        if (input.value.trim().isEmpty()) {
            Icon(
                imageVector = Icons.Filled.AddCircleOutline,
                contentDescription = "发图片",
                modifier = Modifier
                    .padding(bottom = 10.dp)
                    .size(30.dp)
                    .clickable(enabled = !sending.value) { pickImage(launcher) },
                tint = Color(0xFF333333),
            )
        } else {
            Text(
                text = "发送",
                modifier = Modifier
                    .padding(bottom = 4.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(BubbleGreen)
                    .clickable(enabled = !sending.value) {
                        // sendText trims and rechecks the draft and the sending flag itself, so
                        // the disabled click is not the only guard.
                        onSendClick(scope, input, sending, conversation, messages, context)
                    }
                    .padding(horizontal = 16.dp, vertical = 9.dp),
                color = Color.Black.copy(alpha = 0.85f),
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

/** 拉黑确认框的“取消”按钮。 */
@Composable
private fun BlockCancelButton(blockOpen: MutableState<Boolean>) {
    TextButton(onClick = { setDialogVisible(blockOpen, false) }, content = ComposableSingletonsChatRoomScreen.`lambda$367443629`)
}

private fun setEditing(state: MutableState<String?>, v: String?) { state.value = v }

private fun isLoadingEarlier(state: MutableState<Boolean>): Boolean = state.value

private fun isReachedEnd(state: MutableState<Boolean>): Boolean = state.value

/** 撤回消息，成功后把本地对应气泡标记为已撤回并清空其内容；失败时提示。 */
private fun recallMessage(
    scope: CoroutineScope,
    messages: MutableState<List<ChatMessage>>,
    context: Context,
    message: ChatMessage,
) {
    // Runs in the screen's scope; without a token it returns silently and the bubble keeps its
    // content.
    scope.launch {
        val token = Graph.auth.validAccessToken() ?: return@launch
        runCatching { ChatService.recall(message.id, token) }
            .onSuccess {
                // Only the local copy with the same id changes: content and media are cleared and
                // it becomes recalled, which MessageUnit draws as a centered notice.
                setMessages(messages, getMessages(messages).map {
                    if (it.id == message.id) it.copy(content = null, mediaUrl = null, isRecalled = true) else it
                })
                // Asks ChatStore to refresh the conversation list, as is also done after a send.
                ChatStore.notifyListRefresh()
            }
            .onFailure {
                // A ChatError supplies its own message; any other failure shows the generic
                // recall-failed text.
                Toast.makeText(context, (it as? ChatService.ChatError)?.message ?: "撤回失败", Toast.LENGTH_SHORT).show()
            }
    }
}

/** 发送文字消息：成功后拉取新消息并刷新会话列表；失败时把原文放回输入框。 */
private fun sendText(
    scope: CoroutineScope,
    input: MutableState<String>,
    isSending: MutableState<Boolean>,
    conversation: ChatConversation,
    messages: MutableState<List<ChatMessage>>,
    context: Context,
) {
    // The draft is trimmed before sending and before restoring: "  hi " sends "hi", and if the
    // send fails the field gets back "hi" without the spaces.
    val text = input.value.trim()
    // Rejects an empty draft and a second send while one is still running.
    if (text.isEmpty() || isSending.value) return
    // The field is cleared and the busy flag set before the coroutine runs, so a quick second tap
    // sees the flag and returns.
    setTextFirst(input, ""); setBusy(isSending, true)
    scope.launch {
        val token = Graph.auth.validAccessToken() ?: run { setBusy(isSending, false); return@launch }
        runCatching { ChatService.sendText(conversation.id, text, token) }
            .onSuccess {
                // The sent message is not inserted locally; pullNew fetches everything after the
                // current newest id, which brings in the sent message along with anything received
                // meanwhile.
                pullNew(messages, conversation); ChatStore.notifyListRefresh()
            }
            .onFailure {
                setTextFirst(input, text)
                Toast.makeText(context, (it as? ChatService.ChatError)?.message ?: "发送失败", Toast.LENGTH_SHORT).show()
            }
        // Reached after both success and failure, so the send controls are enabled again.
        setBusy(isSending, false)
    }
}

// ─────────────────────────────────────────────────────────────────────────────
// 1b. 顶栏 举报下拉菜单项
// ─────────────────────────────────────────────────────────────────────────────

@Composable
fun ColumnScope.ChatRoomScreenMenu(peer: ChatPeer, showMenu: MutableState<Boolean>, showReportDialog: MutableState<Boolean>, showBlockDialog: MutableState<Boolean>) {
    // Each item closes the menu before raising its dialog flag, so the menu and a dialog are not
    // shown together.
    DropdownMenuItem(
        text = { Text(if (peer.kind == "user") "举报该用户" else "举报该商家") },
        onClick = {
            showMenu.value = false
            showReportDialog.value = true
        }
    )
    // Blocking is offered only for a peer of kind "user"; other peers get just the report item.
    if (peer.kind == "user") {
        DropdownMenuItem(
            text = { Text("拉黑该用户") },
            onClick = {
                showMenu.value = false
                showBlockDialog.value = true
            }
        )
    }
}

// State accessors of the chat room and the suspending routines that mark messages as read,
// pull in newer messages and load older ones.
internal fun getMessages(state: MutableState<List<ChatMessage>>): List<ChatMessage> = state.value

private fun isFirstLoad(state: MutableState<Boolean>): Boolean = state.value
private fun setFirstLoad(state: MutableState<Boolean>, v: Boolean) { state.value = v }

private fun hasMore(state: MutableState<Boolean>): Boolean = state.value
private fun setHasMore(state: MutableState<Boolean>, v: Boolean) { state.value = v }

private fun isLoadingOlder(state: MutableState<Boolean>): Boolean = state.value
private fun setLoadingOlder(state: MutableState<Boolean>, v: Boolean) { state.value = v }

private fun draftText(state: MutableState<String>): String = state.value
private fun isBusy(state: MutableState<Boolean>): Boolean = state.value
/**
 * Also used by onImagePicked and sendText to mark a send as running.
 */
internal fun setBusy(state: MutableState<Boolean>, v: Boolean) { state.value = v }

private fun inputText(state: MutableState<String>): String = state.value

/** Отмечает беседу прочитанной (по последнему сообщению) и освежает общий счётчик. */
private suspend fun markRead(conversation: ChatConversation, message: MutableState<List<ChatMessage>>) {
    // Without a token no read mark is sent and the unread count is not refreshed.
    val token = Graph.auth.validAccessToken() ?: return
    // Reports the newest message id as the read point, or 0 when the list is empty.
    ChatService.markRead(conversation.id, getMessages(message).firstOrNull()?.id ?: 0, token)
    // Refreshes the shared unread count after the server has the read mark.
    ChatStore.refreshUnread()
}

/** Подтягивает сообщения новее последнего локального, добавляет в начало списка и отмечает прочитанным. */
private suspend fun pullNew(
    messages: MutableState<List<ChatMessage>>,
    conversation: ChatConversation,
) {
    val token = Graph.auth.validAccessToken() ?: return
    // The after cursor is the newest local id, or 0 when the list is empty.
    val newest = getMessages(messages).firstOrNull()?.id ?: 0
    runCatching {
        val r = ChatService.fetchMessages(
            conversation.id, after = newest, token = token,
        )
        // Ids already held are dropped because the list keys items by id and must never hold the
        // same id twice; both sends and pushed events call pullNew.
        val known = getMessages(messages).map { it.id }.toSet()
        // Fetched items come oldest first; reversing before prepending keeps the list newest
        // first. Example: local [12, 11] and fetched [13, 14] give [14, 13, 12, 11].
        val fresh = r.items.filter { it.id !in known }.reversed()
        // A failed fetch is caught by runCatching and leaves the list unchanged; markRead below
        // still runs.
        if (fresh.isNotEmpty()) setMessages(messages, fresh + getMessages(messages))
    }
    markRead(conversation, messages)
}

/** Догружает страницу СТАРЕЕ самого старого локального сообщения. */
private suspend fun loadOlder(
    more: MutableState<Boolean>,
    loadingOlder: MutableState<Boolean>,
    messages: MutableState<List<ChatMessage>>,
    conversation: ChatConversation,
) {
    // Returns at once when no older page is expected or a fetch is already running.
    if (!hasMore(more) || isLoadingOlder(loadingOlder)) return
    setLoadingOlder(loadingOlder, true)
    val token = Graph.auth.validAccessToken()
    // The last element is the oldest message and serves as the cursor; an empty list skips the
    // fetch.
    val oldest = getMessages(messages).lastOrNull()?.id
    if (token != null && oldest != null) {
        runCatching {
            // Example: holding [14, 13, 12], cursor 12 returns older items oldest first, say [9,
            // 10, 11], which are reversed and appended to give [14, 13, 12, 11, 10, 9].
            val r = ChatService.fetchMessages(conversation.id, cursor = oldest, token = token)
            val known = getMessages(messages).map { it.id }.toSet()
            setMessages(messages, getMessages(messages) + r.items.reversed().filter { it.id !in known })
            // hasMore takes the server's value after a successful fetch and clears after a failed one.
            setHasMore(more, r.hasMore)
        }.onFailure { if (it !is CancellationException) setHasMore(more, false) }
    }
    // The in-flight flag is cleared on every path, including a missing token or an empty list, in
    // which cases hasMore keeps its value.
    setLoadingOlder(loadingOlder, false)
}

// Content of the message list: a leading item, one item per message and a footer that
// loads earlier messages or tells that there are none left.
private fun LazyListScope.chatMessageItems(
    messages: MutableState<List<ChatMessage>>,
    currentUserId: String?,
    scope: CoroutineScope,
    context: Context,
    editing: MutableState<String?>,
    conversation: ChatConversation,
    loadingEarlier: MutableState<Boolean>,
    canLoadMore: MutableState<Boolean>,
    reachedEnd: MutableState<Boolean>,
) {
    // The first item is drawn at the very bottom of the reversed list, leaving a gap below the
    // newest message.
    item {
        Spacer(modifier = Modifier.height(8.dp))
    }
    items(
        count = getMessages(messages).size,
        key = { index -> getMessages(messages)[index].id },
    ) { index ->
        val message = getMessages(messages)[index]
        // The item after this one holds the older message
        val next = getMessages(messages).getOrNull(index + 1)
        // Show the time on the oldest message and after a gap of more than five minutes
        val showTime = next == null || message.createdDate.time - next.createdDate.time > 300000L
        // Tapping an image stores its URL in the holder the screen passes as imageUrl, which opens
        // the lightbox.
        val onImageClick = remember { { url: String -> setEditing(editing, url) } }
        // Keyed on the message, so a recalled or otherwise changed copy gets a new callback bound
        // to it.
        val onRecall = remember(scope, context, message) {
            { recallMessage(scope, messages, context, message) }
        }
        // Example of the time rule: a message created six minutes after the older one gives a gap
        // of 360000 ms, above 300000, so its time row shows; a four-minute gap hides it.
        MessageUnit(message, showTime, currentUserId, onImageClick, onRecall)
    }
    // The footer item sits at the top of the reversed list, above the oldest message.
    item {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 8.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The flag checked here is hasOlder from the screen; while it is true the footer shows
            // a spinner and fetches.
            if (isLoadingEarlier(loadingEarlier)) {
                // Keyed on the message count: each appended page changes the count and restarts
                // the effect, so while the footer is composed and more history exists, pages load
                // one after another. A fetch that adds no new ids leaves the count unchanged and
                // starts no further fetch.
                LaunchedEffect(getMessages(messages).size) {
                    loadOlderMessages(loadingEarlier, canLoadMore, messages, conversation)
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(12.dp),
                        color = Color.Gray,
                        strokeWidth = 2.dp,
                    )
                    Spacer(modifier = Modifier.width(6.dp))
                    Text(
                        text = "加载更早的消息…",
                        color = Color.Gray,
                        fontSize = 11.sp,
                    )
                }
            } else if (isReachedEnd(reachedEnd) && getMessages(messages).size >= 30) {
                // Reached only with hasOlder false; the line also needs loaded true and at least
                // 30 messages held, so short conversations show no footer text.
                Text(
                    text = "没有更多消息了",
                    color = Color.Gray,
                    fontSize = 11.sp,
                )
            }
        }
    }
}

private fun onInputChange(input: MutableState<String>, text: String) {
    setTextFirst(input, text)
}

private fun pickImage(launcher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>) {
    // ImageOnly limits the system picker to images, so videos cannot be chosen.
    launcher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
}

private fun onSendClick(
    scope: CoroutineScope,
    input: MutableState<String>,
    isSending: MutableState<Boolean>,
    conversation: ChatConversation,
    messages: MutableState<List<ChatMessage>>,
    context: Context,
) {
    sendText(scope, input, isSending, conversation, messages, context)
}

private fun onPreviewDismiss(editing: MutableState<String?>) {
    setEditing(editing, null)
}

private fun onPanelDismiss(panelOpen: MutableState<Boolean>) {
    setDialogVisible(panelOpen, false)
}

/**
 * The report runs in the screen's scope; reportPeer receives the chosen reason and the context.
 */
private fun onReport(scope: CoroutineScope, peer: ChatPeer, context: Context, reason: String) {
    scope.launch {
        reportPeer(peer, reason, context)
    }
}

private fun onSheetDismiss(sheetOpen: MutableState<Boolean>) {
    setDialogVisible(sheetOpen, false)
}

@Composable
private fun ConfirmButton(
    scope: CoroutineScope,
    peer: ChatPeer,
    onDone: () -> Unit,
    context: Context,
    state: MutableState<Boolean>,
) {
    // On click the dialog closes and toggleBlock runs with onDone as its action; ChatRoomScreen
    // passes its own onBack here.
    val onClick = remember(scope, peer, onDone, context) {
        { confirmAndSend(scope, state, peer, onDone, context) }
    }
    TextButton(onClick = onClick) {
        Text("确定")
    }
}

/** 弹窗的确认按钮，点击后关闭弹窗 */
@Composable
private fun ConfirmButton(dialog: MutableState<Boolean>) {
    TextButton(onClick = { setDialogVisible(dialog, false) }) {
        Text("确认")
    }
}

/**
 * 把发送动作包进协程并顺手关弹窗。
 */
private fun confirmAndSend(
    scope: CoroutineScope,
    dialog: MutableState<Boolean>,
    peer: ChatPeer,
    action: () -> Unit,
    context: Context,
) {
    // The dialog closes before the coroutine starts, so it is already gone while toggleBlock runs.
    setDialogVisible(dialog, false)
    scope.launch { toggleBlock(peer, action, context) }
}

/** 设置弹窗的可见状态 */
private fun setDialogVisible(state: MutableState<Boolean>, visible: Boolean) {
    state.value = visible
}

/** 把一条消息单元（时间条 + 消息气泡/撤回提示）作为一个整体渲染 */
@Composable
private fun MessageUnit(
    message: ChatMessage,
    showTime: Boolean,
    myAvatarUrl: String?,
    onPreviewImage: (String) -> Unit,
    onRecall: () -> Unit,
) {
    // Lays out one message: an optional centered time row, then either a recall notice or the
    // bubble row, followed by 14 dp of space.
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 0.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        if (showTime) {
            Text(
                text = separatorTimeText(message.createdDate),
                modifier = Modifier.align(Alignment.CenterHorizontally).padding(vertical = 8.dp),
                color = Color(0xFF9E9E9E),
                fontSize = 11.sp,
            )
        }

        // A recalled message shows only a centered notice worded by direction, never its bubble,
        // so its cleared content is not drawn.
        if (message.isRecalled) {
            Text(
                text = if (message.outgoing) "你撤回了一条消息" else "对方撤回了一条消息",
                modifier = Modifier.align(Alignment.CenterHorizontally).padding(vertical = 6.dp),
                color = Color(0xFF9E9E9E),
                fontSize = 12.sp,
            )
        } else {
            MessageBubbleRow(message, myAvatarUrl, onPreviewImage, onRecall)
        }

        Spacer(Modifier.height(14.dp))
    }
}


/**
 * Holds its own menu flag, so each bubble's long-press menu opens independently of the others.
 */
@Composable
private fun MessageBubbleRow(
    message: ChatMessage,
    myAvatar: String?,
    onTapImage: (String) -> Unit,
    onRecall: () -> Unit
) {
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    // 长按气泡弹出小菜单（复制 / 撤回）
    var menuOpen by remember { mutableStateOf(false) }
    // 2 分钟内的己方消息才显示撤回
    val canRecall = message.outgoing &&
        (Date().time - message.createdDate.time) < 120_000L
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // For outgoing messages the flexible spacer plus 56 dp pushes the bubble right and keeps
        // at least 56 dp free on the left; incoming messages mirror this on the right after the
        // avatar.
        if (message.outgoing) {
            Spacer(Modifier.weight(1f)); Spacer(Modifier.width(56.dp))
        } else {
            BubbleAvatar(message.senderAvatar)
            Spacer(Modifier.width(10.dp))
        }
        Column(horizontalAlignment = if (message.outgoing) Alignment.End else Alignment.Start) {
            // 气泡 + 其菜单
            Box(contentAlignment = Alignment.TopStart) {
            // 内容：商品链接卡片（点了打开商详）/ 图片 / 文字
            val pc = message.productCard
            // A product card takes precedence over the message type; otherwise an image needs a
            // media URL, and anything else falls through to text.
            if (pc != null) {
                ProductCardBubble(pc) { openProductUrl(pc, this, context) }
            } else if (message.type == "image" && message.mediaUrl != null) {
                // Width and height in dp come from the message's imageSizeDp pair.
                val (w, h) = message.imageSizeDp   // 按原图比例
                AsyncImage(
                    model = message.mediaUrl,
                    contentDescription = null,
                    // combinedClickable：单击看大图 / 长按撤回
                    modifier = Modifier
                        .size(width = w.dp, height = h.dp)
                        .clip(RoundedCornerShape(6.dp))
                        .background(Color(0xFFDDDDDD))
                        .combinedClickable(
                            onLongClick = { if (canRecall) menuOpen = true },
                            onClick = { onTapImage(message.mediaUrl) }
                        ),
                    contentScale = ContentScale.Crop
                )
            } else {
                // Card types without a parsed product card show a bracketed label; other types
                // show the content, or an empty bubble when it is null.
                val text = when (message.type) {
                    "product_card" -> "[商品]"; "order_card" -> "[订单]"; else -> message.content.orEmpty()
                }
                // 文字大小 16；自己浅绿气泡、对方白底；圆角 6
                // 长按 → 复制 / 撤回
                Text(
                    text, fontSize = 16.sp, color = Color.Black.copy(alpha = .9f),
                    modifier = Modifier
                        .clip(RoundedCornerShape(6.dp))
                        .background(if (message.outgoing) BubbleGreen else Color.White)
                        .combinedClickable(onClick = {},
                            onLongClick = { menuOpen = true })
                        .padding(horizontal = 12.dp, vertical = 10.dp)
                )
            }
            // 复制 / 撤回菜单
            DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                // Copies the content, or an empty string when it is null.
                DropdownMenuItem(text = { Text("复制内容") }, onClick = {
                    clipboard.setText(AnnotatedString(message.content.orEmpty())); menuOpen = false
                })
                // The recall entry shows only for outgoing messages within the recall window. An
                // image bubble opens this menu on long press only in that window, while a text
                // bubble opens it at any age.
                if (canRecall) {
                    DropdownMenuItem(text = { Text("撤回消息", color = Color(0xFFC75450)) }, onClick = {
                        onRecall(); menuOpen = false
                    })
                }
            }
            }
            // 店家客服昵称
            message.staffName?.takeIf { it.isNotEmpty() }?.let {
                // The staff name shows under the bubble only when present and non-empty.
                Spacer(Modifier.height(3.dp))
                Text(it, fontSize = 11.sp, color = Color(0xFFAAAAAA))
            }
        }
        // Mirrors the leading side: own avatar at the right edge for outgoing messages, spacers
        // for incoming ones.
        if (message.outgoing) {
            Spacer(Modifier.width(10.dp)); BubbleAvatar(myAvatar)
        } else { Spacer(Modifier.width(56.dp)); Spacer(Modifier.weight(1f)) }
    }
}

private fun openProductUrl(
    payload: ProductCardPayload,
    scope: BoxScope,
    context: Context,
) {
    // A null URL does nothing; runCatching keeps a malformed link, or a device with no app for it,
    // from crashing the screen.
    payload.productUrl?.let {
        runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it))) }
    }
}

private fun openMedia(onMediaClick: (String?) -> Unit, message: ChatMessage) {
    onMediaClick(message.mediaUrl)
}

// Only the sender's own messages open the menu on long press.
private fun openMenuOnLongPress(isMine: Boolean, showMenu: MutableState<Boolean>) {
    if (isMine) showMenu.value = true
}

private fun doNothing() {
}

private fun openMenu(showMenu: MutableState<Boolean>) {
    showMenu.value = true
}

private fun dismissMenu(showMenu: MutableState<Boolean>) {
    showMenu.value = false
}

// Items of the message's dropdown menu: copy for text messages, delete for own messages.
@Composable
private fun ColumnScope.MessageMenuItems(
    message: ChatMessage,
    clipboard: ClipboardManager,
    isMine: Boolean,
    onDeleteRequest: () -> Unit,
    showMenu: MutableState<Boolean>,
) {
    if (message.type == "text") {
        DropdownMenuItem(
            text = { Text("Copy") },
            onClick = {
                showMenu.value = false
                clipboard.setText(AnnotatedString(message.content ?: ""))
            },
        )
    }
    if (isMine) {
        DropdownMenuItem(
            text = { Text("Delete") },
            onClick = {
                showMenu.value = false
                onDeleteRequest()
            },
        )
    }
}

@Composable
private fun BubbleAvatar(imageUrl: String?) {
    // Both branches share the 40 dp rounded shape, so a missing avatar keeps the same footprint.
    val mod = Modifier
        .size(40.dp)
        .clip(RoundedCornerShape(6.dp))
    if (imageUrl != null) {
        AsyncImage(
            model = imageUrl,
            contentDescription = null,
            contentScale = ContentScale.Crop,
            modifier = mod,
        )
    } else {
        // Gray placeholder drawn when the avatar URL is null.
        Box(modifier = mod.background(Color(0xFFCCCCCC)))
    }
}

@Composable
private fun ProductCardBubble(payload: ProductCardPayload, onOpen: () -> Unit) {
    // Fixed 230 dp card; the whole card is the click target for onOpen.
    Column(
        modifier = Modifier
            .width(230.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(Color.White)
            .clickable(onClick = onOpen)
    ) {
        Row(
            modifier = Modifier.padding(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            AsyncImage(
                model = payload.imageUrl,
                contentDescription = null,
                modifier = Modifier
                    .size(64.dp)
                    .clip(RoundedCornerShape(6.dp))
                    .background(Color(0xFFF5F5F5)),
                contentScale = ContentScale.Crop
            )
            Spacer(Modifier.width(10.dp))
            Column {
                // The title is cut after two lines so long names do not stretch the card.
                Text(
                    payload.title,
                    fontSize = 14.sp,
                    lineHeight = 18.sp,
                    maxLines = 2
                )
                // The price line and its spacer appear only when a price is present.
                payload.price?.let {
                    Spacer(Modifier.height(5.dp))
                    Text(
                        it,
                        color = LorveroRed,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
            }
        }

        HorizontalDivider(color = Color(0xFFF0F0F0))
        Text(
            "查看商品",
            modifier = Modifier
                .align(Alignment.CenterHorizontally)
                .padding(vertical = 8.dp),
            color = Color(0xFF576B95),
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium
        )
    }
}

private fun setMessages(state: MutableState<List<ChatMessage>>, list: List<ChatMessage>) {
    state.value = list
}

private fun setTextFirst(state: MutableState<String>, s: String) { state.value = s }

private fun setTextSecond(state: MutableState<String>, s: String) { state.value = s }

/** Extracted Compose @Composable lambdas from ChatRoomScreen.kt. */
internal object ComposableSingletonsChatRoomScreen {
    /** extracted function content from ChatRoomScreen.kt */
    internal val `lambda$_1273288037`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.MoreHoriz,
            contentDescription = "更多",
            modifier = Modifier.size(22.dp),
            tint = Color.Black,
        )
    }

    /** extracted function content from ChatRoomScreen.kt */
    internal val `lambda$_76935913`: @Composable () -> Unit = {
        Text(
            text = "拉黑该用户",
            color = LorveroRed,
        )
    }

    /** extracted function content from ChatRoomScreen.kt */
    internal val `lambda$824993272`: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier.height(6.dp))
    }

    /** extracted function content from ChatRoomScreen.kt */
    internal val `lambda$_1791640465`: @Composable RowScope.() -> Unit = {
        Text("拉黑", color = LorveroRed)
    }

    /** extracted function content from ChatRoomScreen.kt */
    internal val `lambda$367443629`: @Composable RowScope.() -> Unit = {
        Text("取消", color = Color.Gray)
    }

    /** extracted function content from ChatRoomScreen.kt */
    internal val `lambda$_1360795704`: @Composable () -> Unit = {
        Text(
            text = "拉黑该用户？",
            fontSize = 16.sp,
        )
    }

    /** extracted function content from ChatRoomScreen.kt */
    internal val `lambda$_281253657`: @Composable () -> Unit = {
        Text(
            text = "拉黑后双方无法互发消息，也不再看到对方的内容。",
            fontSize = 14.sp,
        )
    }

    /** extracted function content from ChatRoomScreen.kt */
    internal val `lambda$736220148`: @Composable () -> Unit = {
        Text("复制", fontSize = 14.sp)
    }

    /** extracted function content from ChatRoomScreen.kt */
    internal val `lambda$_156306019`: @Composable () -> Unit = {
        Text("撤回", color = LorveroRed, fontSize = 14.sp)
    }
}

/** 加载更早消息。 */
internal suspend fun loadOlderMessages(
    hasOlder: MutableState<Boolean>,
    loadingOlder: MutableState<Boolean>,
    messages: MutableState<List<ChatMessage>>,
    conversation: ChatConversation,
) {
    // Forwards in order: loadOlder treats the first flag as hasMore and the second as the
    // in-flight guard.
    loadOlder(hasOlder, loadingOlder, messages, conversation)
}

/** 发送图片：成功后增量拉取新消息并刷新会话列表。 */
internal suspend fun sendPickedImage(
    sending: MutableState<Boolean>,
    context: Context,
    conversation: ChatConversation,
    uri: Uri,
    messages: MutableState<List<ChatMessage>>,
) {
    // Without a token the busy flag is cleared and nothing is sent.
    val token = Graph.auth.validAccessToken()
    if (token == null) {
        sending.value = false
        return
    }
    // The result is kept so success and failure are handled separately below, and the busy flag is
    // reset after both.
    val result = runCatching { ChatService.sendImage(context, conversation.id, uri, token) }
    if (result.isSuccess) {
        // As with text, the sent image reaches the list through pullNew, not a local insert.
        pullNew(messages, conversation)
        ChatStore.notifyListRefresh() // 刷新会话列表
    }
    result.exceptionOrNull()?.let { error ->
        val message = (error as? ChatService.ChatError)?.message ?: "图片发送失败"
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }
    // Reached after both success and failure, so the send controls are enabled again.
    sending.value = false
}

/**
 * chat_message 推送：仅本会话事件触发增量刷新。
 * chat_recall：原地把对应消息切成撤回态并清空其内容。
 */
internal class ChatRoomEventCollector<T>(
    private val conversation: ChatConversation,
    private val messages: MutableState<List<ChatMessage>>,
) : FlowCollector<JSONObject> {

    /**
     * Receives each JSON event from ChatStore.chatIncoming for as long as the screen's effect
     * collects.
     */
    override suspend fun emit(value: JSONObject) {
        // Events for other conversations are dropped; a missing conversation_id reads as 0 through
        // optInt.
        if (value.optInt("conversation_id") != conversation.id) return
        if (value.optString("event") == "chat_recall") {
            // The recall is applied locally without a fetch, in the same way recallMessage marks
            // the user's own recall.
            val recalledId = value.optInt("message_id")
            messages.value = messages.value.map {
                if (it.id == recalledId) it.copy(content = null, mediaUrl = null, isRecalled = true) else it
            }
        } else {
            // Any other event for this conversation calls pullNew, which fetches newer messages
            // and sends the read mark.
            pullNew(messages, conversation)
        }
    }
}
