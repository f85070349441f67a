package com.lorvero.lorvero.ui.invite

import android.content.Context

import androidx.compose.runtime.MutableState

import com.lorvero.lorvero.Graph

/** 绑定提示弹窗：用填写的邀请码绑定，成功后关闭弹窗。 */
private suspend fun bindInvitePrompt(
    code: MutableState<String>,
    ctx: Context,
    onDismiss: () -> Unit,
    err: MutableState<String?>,
    submitting: MutableState<Boolean>,
) {
    // 未登录时不绑定，同样视为成功并关闭弹窗
    runCatching {
        // The token lookup sits inside runCatching, so its exceptions also reach onFailure.
        val token = Graph.auth.validAccessToken()
        if (token != null) {
            // Submitting is reset only on failure; success just closes the sheet.
            InviteService.bind(code.value.trim(), Graph.auth.deviceId, token)
        }
    }
        .onSuccess  { closeBindPromptSheet(ctx, onDismiss) }
        // 失败：显示错误并清除 submitting
        .onFailure  { err.value = it.message ?: "\u7ed1\u5b9a\u5931\u8d25"; submitting.value = false }
}
