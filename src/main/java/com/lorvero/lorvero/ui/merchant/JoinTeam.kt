package com.lorvero.lorvero.ui.merchant

import androidx.compose.runtime.MutableState
import com.lorvero.lorvero.Graph

private suspend fun joinTeam(
    joining: MutableState<Boolean>, code: MutableState<String>,
    joinedShop: MutableState<String?>, errorText: MutableState<String?>,
) {
    // Clear the flag on this early return too, or joining stays true.
    val access = Graph.auth.validAccessToken() ?: run { joining.value = false; return }
    // The code is sent exactly as entered, without trimming.
    runCatching { MerchantShopApi.teamJoin(code.value, access) }
        .onSuccess { joinedShop.value = it }
        .onFailure { errorText.value = it.message ?: "加入失败，请重试" }
    joining.value = false
}
