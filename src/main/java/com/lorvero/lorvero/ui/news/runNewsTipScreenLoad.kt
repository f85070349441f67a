package com.lorvero.lorvero.ui.news

import androidx.compose.runtime.MutableState
import com.lorvero.lorvero.Graph

internal suspend fun runNewsTipScreenLoad(
    onOpenForm: () -> Unit,
    status: MutableState<NewsTipStatus?>,
    showPayout: MutableState<Boolean>
) {
    // Without a valid token, nothing loads or opens.
    val token = Graph.auth.validAccessToken() ?: return
    // A failed acceptance is ignored; the status is reloaded either way.
    runCatching { NewsService.acceptAgreement(token) }
    loadNewsTips(status)
    val currentStatus = status.value
    // A null status also counts as having no payout, so the payout prompt shows instead of the
    // form.
    if (currentStatus?.payout == null) {
        showPayout.value = true
    } else {
        onOpenForm()
    }
}
