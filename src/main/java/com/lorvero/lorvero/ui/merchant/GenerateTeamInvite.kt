package com.lorvero.lorvero.ui.merchant

import androidx.compose.runtime.MutableState
import com.lorvero.lorvero.Graph

private suspend fun generateTeamInvite(
    generating: MutableState<Boolean>, position: MutableState<String>,
    code: MutableState<String?>, shareText: MutableState<String?>, errorText: MutableState<String?>,
) {
    // Clear the flag on this early return too, or generating stays true.
    val access = Graph.auth.validAccessToken() ?: run { generating.value = false; return }
    runCatching { MerchantShopApi.teamInvite(position.value.trim(), access) }
        .onSuccess { (joinCode, text) -> code.value = joinCode; shareText.value = text }
        .onFailure { errorText.value = it.message ?: "生成失败，请重试" }
    // Runs after success or failure, because runCatching catches whatever teamInvite throws.
    generating.value = false
}
