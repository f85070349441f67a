package com.lorvero.lorvero.ui.messages

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import com.lorvero.lorvero.Graph
import com.lorvero.lorvero.ui.common.ReportReasonDialog
import com.lorvero.lorvero.ui.detail.ImageLightbox

// 单个聊天室页，以全屏页展示。
// 支持拉取历史、实时收消息、发图、已读上报，以及举报和确认对话框。
private val ChatBg = Color(0xFFEDEDED)
private val BubbleGreen = Color(0xFF95EC69)

@Composable
fun ChatRoomScreen(conversation: ChatConversation, onDismiss: () -> Unit) {
    val messages = remember { mutableStateOf<List<ChatMessage>>(emptyList()) }
    val loaded = remember { mutableStateOf(false) }
    val hasOlder = remember { mutableStateOf(false) }
    val loadingMore = remember { mutableStateOf(false) }
    val input = remember { mutableStateOf("") }
    val sending = remember { mutableStateOf(false) }
    val imageUrl = remember { mutableStateOf<String?>(null) }
    // 右上角菜单 + 举报 + 屏蔽确认的开关。
    val menu = remember { mutableStateOf(false) }
    val reportOpen = remember { mutableStateOf(false) }
    val blockOpen = remember { mutableStateOf(false) }
    val auth by Graph.auth.user.collectAsState()
    // Null when no user is signed in.
    val me = auth?.avatar

    // 进屏：拉第一页，然后上报已读。
    LaunchedEffect(conversation.id) {
        // Without a valid token this returns before loaded is set, so loaded stays false.
        val token = Graph.auth.validAccessToken() ?: return@LaunchedEffect
        // Fetch errors are swallowed: the screen still counts as loaded and shows an empty list.
        runCatching {
            val page = ChatService.fetchMessages(conversation.id, token = token)
            // The list is kept newest-first, so index 0 is the latest message; incoming messages
            // are prepended and the scroll target is item 0.
            messages.value = page.items.reversed()
            hasOlder.value = page.hasMore
        }
        loaded.value = true
        chatRoomScreenMarkRead(conversation, messages)
    }

    val listState = rememberLazyListState()

    // 订阅实时消息：属于本会话则加入列表（按 id 去重）并上报已读。
    LaunchedEffect(conversation.id) {
        ChatStore.chatIncoming.collect { obj ->
            if (obj.optInt("conversation_id") == conversation.id) {
                val m = ChatMessage.fromJson(obj)
                // distinctBy keeps the first occurrence, so the freshly received copy replaces any
                // existing message with the same id instead of duplicating it.
                messages.value = (listOf(m) + messages.value).distinctBy { it.id }
                chatRoomScreenMarkRead(conversation, messages)
            }
        }
    }

    // 只盯“最新一条的 id 变没变”，不是整份列表引用。
    val newestId = messages.value.firstOrNull()?.id
    // Keyed on the newest id rather than the list, so appending older pages at the end never
    // scrolls; only a new latest message does.
    LaunchedEffect(newestId) {
        if (messages.value.isNotEmpty()) listState.animateScrollToItem(0)
    }

    // 选图（系统图库）后交给发图逻辑。
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val pickImage = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia()
    ) { uri -> chatRoomScreenLambda31Lambda30(scope, sending, context, conversation, messages, uri) }

    // 全屏承载，浅灰画布。
    FullScreenPage(
        title = conversation.displayName,
        onDismiss = onDismiss,
        background = ChatBg,
        // 有对方信息时才显示右上角菜单。
        actions = conversation.peer?.let { peer -> @Composable { chatRoomScreenLambda52(menu, peer, reportOpen, blockOpen) } },
    ) {
        chatRoomScreenLambda73(listState, me, scope, context, conversation, messages, imageUrl, hasOlder, loadingMore, loaded, pickImage, input, sending)
    }

    imageUrl.value?.let { url ->
        ImageLightbox(images = listOf(url), startIndex = 0, onDismiss = { chatRoomScreenLambda76Lambda75Lambda74(imageUrl) })
    }

    // 举报对方，按对方种类给出标题。
    conversation.peer?.let { peer ->
        if (reportOpen.value) ReportReasonDialog(
            title = if (peer.kind == "user") "举报该用户" else "举报该商家",
            onDismiss = { chatRoomScreenLambda78Lambda77(reportOpen) },
            onPick = { reason -> chatRoomScreenLambda80Lambda79(scope, peer, context, reason) },
        )
    }

    // 屏蔽确认对话框。
    conversation.peer?.let { peer ->
        if (blockOpen.value) AlertDialog(
            onDismissRequest = { chatRoomScreenLambda82Lambda81(blockOpen) },
            confirmButton = { chatRoomScreenLambda85(scope, peer, onDismiss, context, blockOpen) },
            dismissButton = { chatRoomScreenLambda88(blockOpen) },
            title = ComposableSingletonsChatRoomScreen.lambda1360795704,
            text = ComposableSingletonsChatRoomScreen.lambda281253657,
        )
    }

}
