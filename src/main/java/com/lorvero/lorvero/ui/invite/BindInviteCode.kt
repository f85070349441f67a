package com.lorvero.lorvero.ui.invite

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.lorvero.lorvero.Graph

/** 手填邀请码绑定：提示结果并触发重新加载。 */
private suspend fun bindInviteCode(
    bindCode: MutableState<String>,
    toast: MutableState<String?>,
    reloadKey: MutableIntState,
) {
    // Without a token nothing is shown and reloadKey stays unchanged.
    val token = Graph.auth.validAccessToken() ?: return
    val deviceId = Graph.auth.deviceId
    val r = runCatching { InviteService.bind(bindCode.value.trim(), deviceId, token) }
    toast.value = r.getOrElse { it.message ?: "\u7ed1\u5b9a\u5931\u8d25" }
    // Bumped after both success and failure, so observers reload either way.
    reloadKey.intValue += 1
}
