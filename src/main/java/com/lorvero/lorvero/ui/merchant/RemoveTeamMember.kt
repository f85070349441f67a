package com.lorvero.lorvero.ui.merchant

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.lorvero.lorvero.Graph

private suspend fun removeTeamMember(member: TeamMember, reloadTick: MutableIntState, errorText: MutableState<String?>) {
    // Without a valid token this returns silently, leaving errorText and reloadTick untouched.
    val token = Graph.auth.validAccessToken() ?: return
    runCatching { MerchantShopApi.teamRemove(member.userId, token) }
        .onSuccess { reloadTick.intValue++ }
        .onFailure { errorText.value = it.message }
}
