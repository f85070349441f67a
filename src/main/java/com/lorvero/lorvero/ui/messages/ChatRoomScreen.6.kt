package com.lorvero.lorvero.ui.messages

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 弹窗的确认按钮，点击后关闭弹窗 */
@Composable
private fun ConfirmButton(dialog: MutableState<Boolean>) {
    // Only hides the dialog and sends nothing.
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
    // The dialog is hidden before the send starts, so it closes at once and stays closed whatever
    // the send's outcome.
    setDialogVisible(dialog, false)
    // launch returns immediately. The send runs later in scope and stops if that scope is
    // cancelled.
    scope.launch { sendChatAction(peer, action, context) }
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

        // A recalled message shows only a centred notice in place of the bubble. outgoing picks
        // whether it reads as recalled by you or by the other side.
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

        // This gap follows every unit, recalled or not, so spacing stays even.
        Spacer(Modifier.height(14.dp))
    }
}
