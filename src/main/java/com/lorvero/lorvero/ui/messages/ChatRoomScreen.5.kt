package com.lorvero.lorvero.ui.messages

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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
    item {
        Spacer(modifier = Modifier.height(8.dp))
    }
    // Keying by id keeps each item's remembered state with its message when older messages are
    // added to the list.
    items(
        count = chatMessages(messages).size,
        key = { index -> chatMessages(messages)[index].id },
    ) { index ->
        val message = chatMessages(messages)[index]
        // The item after this one holds the older message
        val next = chatMessages(messages).getOrNull(index + 1)
        // Show the time on the oldest message and after a gap of more than five minutes
        val showTime = next == null || message.createdDate.time - next.createdDate.time > 300000L
        // Remembered so MessageUnit gets the same lambda on every recomposition.
        val onImageClick = remember { { url: String -> setEditing(editing, url) } }
        // Keyed on the message so a reused item never recalls the message it showed before.
        val onRecall = remember(scope, context, message) {
            { recallMessage(scope, messages, context, message) }
        }
        MessageUnit(message, showTime, currentUserId, onImageClick, onRecall)
    }
    item {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 8.dp),
            contentAlignment = Alignment.Center,
        ) {
            if (isLoadingEarlier(loadingEarlier)) {
                // Restarts whenever the message count changes, so each page that arrives while the
                // flag is still set starts another load. It is cancelled when the flag clears and
                // this branch leaves composition.
                LaunchedEffect(chatMessages(messages).size) {
                    loadEarlierMessages(loadingEarlier, canLoadMore, messages, conversation)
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
            } else if (isReachedEnd(reachedEnd) && chatMessages(messages).size >= 30) {
                // Shown only once at least 30 messages are loaded. With 12 messages and the end
                // reached, the footer stays empty.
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
    setInput(input, text)
}

private fun pickImage(launcher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>) {
    // ImageOnly limits the picker to images. The launcher's callback receives a null Uri when the
    // user cancels.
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
    setPanelOpen(panelOpen, false)
}

private fun onReport(scope: CoroutineScope, peer: ChatPeer, context: Context, reason: String) {
    // Runs in a coroutine so the click returns at once. The report is cancelled if the scope is
    // cancelled.
    scope.launch {
        reportPeer(peer, reason, context)
    }
}

private fun onSheetDismiss(sheetOpen: MutableState<Boolean>) {
    setSheetOpen(sheetOpen, false)
}

@Composable
private fun ConfirmButton(
    scope: CoroutineScope,
    peer: ChatPeer,
    onDone: () -> Unit,
    context: Context,
    state: MutableState<Boolean>,
) {
    // The state is not a key, so the lambda keeps the first state object it was given.
    val onClick = remember(scope, peer, onDone, context) {
        { openPeerProfile(scope, state, peer, onDone, context) }
    }
    TextButton(onClick = onClick) {
        Text("确定")
    }
}
