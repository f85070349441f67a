/*
 * Files a report on a chat peer via ugcReport and shows the outcome as a short toast: the returned
 * text on success, or the error message on failure.
 */
package com.lorvero.lorvero.ui.messages

import android.content.Context
import android.widget.Toast

import com.lorvero.lorvero.ui.common.ugcReport

/**
 * 举报：user peer 按用户举报；其余 kind 按商家举报。
 * 成功时 toast 服务端返回的文案。
 */
internal suspend fun reportPeer(peer: ChatPeer, reason: String, context: Context) {
    val result = runCatching {
        // Any kind other than exactly "user", such as "shop", is reported as "merchant".
        val type = if (peer.kind == "user") "user" else "merchant"
        ugcReport(targetType = type, targetId = peer.id, reason = reason)
    }
    result.onSuccess { queued -> Toast.makeText(context, queued, Toast.LENGTH_SHORT).show() }
    result.onFailure { error -> Toast.makeText(context, error.message ?: "提交失败", Toast.LENGTH_SHORT).show() }
}
