/*
 * Draws the body of a chat room: a reverse-ordered message list that fills the free height, a
 * divider, and an input row pinned below it. All state is owned by the caller and passed in as
 * MutableState holders. This composable both reads that state and writes it back: typed text, the
 * sending flag and the message list. The input row shows either an image-pick icon or a send
 * button, depending on whether the trimmed text is empty. Sending runs in the given coroutine
 * scope and prepends the returned message to the shared list.
 */
package com.lorvero.lorvero.ui.messages

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircleOutline
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvero.lorvero.ui.common.CompactInputField
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Packed ARGB Long converted by Color; within this code it is used only as the send button's
 * background.
 */
private val BubbleGreen = Color(4288015465L)             // 发送键（黑色文字）

// ─────────────────────────────────────────────────────────────────────────────
// 3. 消息列表与输入栏
// ─────────────────────────────────────────────────────────────────────────────

/**
 * 聊天页主体：上方消息列表，下方输入栏（空输入时显示发图按钮，否则显示发送按钮）。
 */
@Composable
fun ColumnScope.ChatRoomScreen(
    listState: LazyListState,
    myUserId: String,
    scope: CoroutineScope,
    context: Context,
    conversation: ChatConversation,
    messages: MutableState<List<UIItem>>,
    showReportDialog: MutableState<Boolean>,
    showBlockDialog: MutableState<Boolean>,
    showReplyEdu: MutableState<Boolean>,
    uploadingImage: MutableState<Boolean>,
    pickImageLauncher: ManagedActivityResultLauncher<String, Uri?>,
    inputText: MutableState<String>,
    sending: MutableState<Boolean>
) =  Column(
    modifier = Modifier
        .fillMaxSize()
        .imePadding(),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
) {
    // weight(1f) gives the list all height left over after the divider and input row, so those
    // stay at the bottom; with reverseLayout the first emitted item is drawn lowest.
    LazyColumn(
        modifier = Modifier
            .weight(1f)
            .fillMaxWidth(),
        state = listState,
        reverseLayout = true,   // 使新消息始终贴底，用户上滑查看历史
    ) {
        // 按 role 分组渲染：先 USER 组，再 SHOP 组，其他条目不显示
        val items = messages.value
        // Both lists are rebuilt from messages.value each time this content block runs, and they
        // keep the relative order of the source list.
        val userItems: MutableList<UIItem.Message> = mutableListOf()
        val shopItems: MutableList<UIItem.Message> = mutableListOf()
        // Guarded when branches route Message items by role; any other item type or role is
        // skipped. For [USER a, SHOP b, USER c] the result is userItems [a, c] and shopItems [b].
        // Under the reverse layout, a is drawn lowest, then c, with b above all user items.
        for (item in items) when (item) {
            is UIItem.Message if item.role == "USER" -> userItems += item
            is UIItem.Message if item.role == "SHOP" -> shopItems += item
            else -> {}
        }

        // USER 分组
        itemsIndexed(
            userItems,
            contentType = { _, it -> "user_item_${it.id}" }) { _, item ->
            MessageSingleLine(msg = item, myUserId = myUserId, context = context, peerAvatar = conversation.peer.avatar, scope = scope)
        }
        // SHOP 分组
        itemsIndexed(
            shopItems,
            contentType = { _, it -> "shop_item_${it.id}" }) { _, item ->
            MessageSingleLine(msg = item, myUserId = myUserId, context = context, peerAvatar = conversation.peer.avatar, scope = scope)
        }
    }

    // 分隔线
    HorizontalDivider(color = Color(0xFFE0E0E0))

    // 输入框行
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xFFF7F7F7))
            .padding(horizontal = 10.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Bottom,
    ) {
        // Reading through the delegate makes this row recompose on each edit. The click lambda
        // below captures myText as it was at that composition.
        val myText by inputText
        // onValueChange writes straight back into the shared state, which re-runs the empty check
        // below and swaps the trailing button.
        CompactInputField(
            value = myText,
            onValueChange = { inputText.value = it },
            placeholder = "输入消息…",
            modifier = Modifier.weight(1f),
            maxLines = 5,
        )
        Spacer(Modifier.width(10.dp))

        // Whitespace counts as empty, so "   " still shows the image icon and a blank message can
        // never reach the send button.
        if (myText.trim().isEmpty()) {
            // 发图：加号图标
            Icon(
                imageVector = Icons.Filled.AddCircleOutline,
                contentDescription = "发图片",
                modifier = Modifier
                    .padding(bottom = 10.dp)
                    .size(30.dp)
                    .clickable(enabled = !sending.value) {
                        // Only the MIME filter is supplied here; the chosen Uri goes to whatever
                        // callback the caller registered with the launcher. The icon stops
                        // responding while a send is in flight.
                        pickImageLauncher.launch("image/*")
                    },
                tint = Color(0xFF333333),
            )
        } else {
            // 发送：有文字时显示的圆角按钮
            Text(
                text = "发送",
                modifier = Modifier
                    .padding(bottom = 4.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(BubbleGreen)
                    .clickable(enabled = !sending.value) {
                        // The trimmed text is what gets sent, so " hi " goes out as "hi".
                        if (myText.trim().isNotEmpty())
                            scope.launch {
                                // Set before the network call so that, after recomposition, both
                                // clickable modifiers are disabled and repeated taps cannot start
                                // a second send.
                                sending.value = true
                                // inputText is cleared only on success; on failure the typed text
                                // stays so the user can tap again, and the toast shows the
                                // exception message or a fallback.
                                ChatApi.sendMessage(conversation.id, myText.trim())
                                    .onSuccess { sent ->
                                        inputText.value = ""
                                        // The message returned by the call is prepended, not a
                                        // locally built copy. Assigning a new list triggers
                                        // recomposition, and the message then lands at the start of
                                        // its role group, drawn lowest by the reverse layout.
                                        messages.value = listOf(sent) + messages.value
                                        // Runs after the list update, so the new message is
                                        // already in state when the confirmation appears.
                                        toast(context, "已发送")
                                    }
                                    .onFailure { e ->
                                        toast(context, "发送失败：${e.message ?: "请重试"}")
                                    }
                                // Runs after either outcome branch and re-enables both the send
                                // button and the image icon.
                                sending.value = false
                            }
                    }
                    .padding(horizontal = 16.dp, vertical = 9.dp),
                color = Color.Black.copy(alpha = 0.85f),
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}
