package com.lorvero.lorvero.ui.invite

import androidx.compose.runtime.MutableState

import com.lorvero.lorvero.Graph

import kotlinx.coroutines.delay

/** 提交邀请申请：校验登录 → 提交 → 提示结果，稍候回调 onDone。 */
private suspend fun submitInviteApply(
    onDone: () -> Unit,
    submitting: MutableState<Boolean>,
    name: MutableState<String>,
    whatsapp: MutableState<String>,
    wechat: MutableState<String>,
    note: MutableState<String>,
    toast: MutableState<String?>,
) {
    // Without a token it returns before submitting is set, so no toast and no onDone.
    val token = Graph.auth.validAccessToken() ?: return
    submitting.value = true
    val r = runCatching {
        InviteService.apply(
            name = name.value.trim(),
            whatsapp = whatsapp.value.trim(),
            wechat = wechat.value.trim(),
            note = note.value.trim(),
            accessToken = token,
        )
    }
    // On success the toast shows the text apply returns; on failure, the exception message or a
    // fixed fallback.
    val msg = r.getOrElse { it.message ?: "\u63d0\u4ea4\u5931\u8d25" }
    toast.value = msg
    submitting.value = false
    // Runs after success and failure alike; the 900 ms pause keeps the toast visible first.
    delay(900); onDone()
}
