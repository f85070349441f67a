package com.lorvero.lorvero.ui.contrib

import androidx.compose.runtime.MutableState
import com.lorvero.lorvero.Graph
import kotlin.text.trim

private suspend fun submitSuggestion(
    type: MutableState<String>,
    content: MutableState<String>,
    mine: MutableState<List<ContribSuggestion>>,
    toast: MutableState<String?>,
    submitting: MutableState<Boolean>,
    onNeedLogin: () -> Unit,
) {
    // Without a valid token, the user is sent to log in and nothing is sent; submitting is never
    // set.
    val token = Graph.auth.validAccessToken() ?: run {
        onNeedLogin(); return
    }
    submitting.value = true
    runCatching { ContribService.suggest(type.value, content.value.trim(), token) }
        .onSuccess {
            toast.value = it
            content.value = ""
            loadMine(mine)
        }
        .onFailure {
            toast.value = it.message ?: "提交失败"
        }
    // Cleared on both success and failure, because runCatching stops errors from skipping this
    // line.
    submitting.value = false
}
