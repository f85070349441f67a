/*
 * Renders the chat room for one conversation and keeps its state: the message list, the input text
 * and a sending flag. Sending text, sending a picked image and recalling a message each get a
 * valid access token from Graph.auth, then call ChatService inside a coroutine. A successful send
 * calls pullNew and ChatStore.notifyListRefresh. A failure shows a toast with the ChatError
 * message, or a fallback text for any other error. The overflow menu only sets confirmation flags.
 */
package com.lorvero.lorvero.ui.messages

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.lorvero.lorvero.Graph
import kotlinx.coroutines.launch

@Composable
fun ChatRoomScreen(
    conversation: ChatConversation,
    peer: ChatPeer,
    onBack: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    var messages by remember { mutableStateOf<List<ChatMessage>>(emptyList()) }
    var input by remember { mutableStateOf("") }
    // Set before each send coroutine starts and cleared when it ends, including the early exit
    // when there is no token.
    var sending by remember { mutableStateOf(false) }

    // 发送文字消息; 失败时把原文放回输入框.
    fun sendText() {
        val text = input.trim()
        // Blank or whitespace-only input, or a text send still in flight, returns without touching
        // the input field.
        if (text.isEmpty() || sending) return
        // The field is emptied before the network call, and the failure branch puts the trimmed
        // text back.
        input = ""; sending = true
        scope.launch {
            // With no token, only the flag is reset and nothing is sent.
            val token = Graph.auth.validAccessToken() ?: run { sending = false; return@launch }
            runCatching { ChatService.sendText(conversation.id, text, token) }
                .onSuccess {
                    pullNew(); ChatStore.notifyListRefresh()
                }
                .onFailure {
                    input = text
                    // Only a ChatService.ChatError supplies its own message; any other exception
                    // falls back to the fixed text.
                    android.widget.Toast.makeText(context, (it as? ChatService.ChatError)?.message ?: "发送失败", android.widget.Toast.LENGTH_SHORT).show()
                }
            sending = false
        }
    }

    // 选图后直接上传发送.
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // A null uri (picker cancelled) has already returned, so only a real pick sets the flag.
        sending = true
        scope.launch {
            val token = Graph.auth.validAccessToken() ?: run { sending = false; return@launch }
            runCatching { ChatService.sendImage(conversation.id, context, uri, token) }
                .onSuccess {
                    pullNew(); ChatStore.notifyListRefresh()
                }
                .onFailure {
                    android.widget.Toast.makeText(context, (it as? ChatService.ChatError)?.message ?: "发送失败", android.widget.Toast.LENGTH_SHORT).show()
                }
            sending = false
        }
    }

    // 撤回消息, 成功后把本地对应气泡标记为已撤回.
    fun recall(message: ChatMessage) {
        scope.launch {
            // Recall does not use the sending flag, and with no token it ends silently.
            val token = Graph.auth.validAccessToken() ?: return@launch
            runCatching { ChatService.recall(message.id, token) }
                .onSuccess {
                    // Only the bubble with the matching id is replaced, with its content and media
                    // cleared, so the local list shows the recall without reloading.
                    messages = messages.map { if (it.id == message.id) it.copy(content = null, mediaUrl = null, isRecalled = true) else it }
                    ChatStore.notifyListRefresh()
                }
                .onFailure {
                    android.widget.Toast.makeText(context, (it as? ChatService.ChatError)?.message ?: "撤回失败", android.widget.Toast.LENGTH_SHORT).show()
                }
        }
    }

    var menuOpen by remember { mutableStateOf(false) }
    var confirmBlock by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }

    /** 更多菜单. */
    @Composable
    fun moreMenu() {
        Box {
            IconButton(onClick = { menuOpen = true }) { Icon(Icons.Filled.MoreVert, "更多") }
            DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                // The label follows peer.isBlocked, and the click only closes the menu and raises
                // confirmBlock.
                DropdownMenuItem(text = { Text(if (peer.isBlocked) "取消拉黑" else "拉黑") }, onClick = { menuOpen = false; confirmBlock = true })
                DropdownMenuItem(text = { Text("删除聊天记录") }, onClick = { menuOpen = false; confirmDelete = true })
            }
        }
    }
}
