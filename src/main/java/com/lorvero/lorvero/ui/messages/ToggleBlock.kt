/*
 * Toggles the block state of a chat peer by id via ugcToggleBlock; on failure a toast shows the
 * error message, or a fixed fallback text when the message is null.
 */
package com.lorvero.lorvero.ui.messages

import android.content.Context
import android.widget.Toast

import com.lorvero.lorvero.ui.common.ugcToggleBlock

/** 屏蔽/取消屏蔽：失败时 toast error.message。 */
internal suspend fun toggleBlock(peer: ChatPeer, onDismiss: () -> Unit, context: Context) {
    val result = runCatching { ugcToggleBlock(peer.id) }
    // 接口返回 true 时关闭面板
    if (result.isSuccess && result.getOrNull() == true) onDismiss()
    result.onFailure { error -> Toast.makeText(context, error.message ?: "操作失败", Toast.LENGTH_SHORT).show() }
}
