/*
 * Reacts to pending push routes for the main tabs. A null route, a logged-out user or a
 * news_article route leaves the route in the store. Any other route is consumed and unread chats
 * refresh. Then merchant_approved fetches the merchant status and, when acknowledgement is
 * required, fills the approval dialog state, while other routes set the selected tab to 3.
 */
package com.lorvero.lorvero.ui.tabs

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.lorvero.lorvero.Graph
import com.lorvero.lorvero.core.PushRouteStore
import com.lorvero.lorvero.ui.merchant.MerchantApi
import com.lorvero.lorvero.ui.messages.ChatStore
import kotlinx.coroutines.flow.FlowCollector

internal class PushRouteCollector(
    private val approvalName: MutableState<String>,
    private val showApproval: MutableState<Boolean>,
    private val selected: MutableIntState
    ) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        val route = value
        // Logged out, the route waits in the store: AppRoot asks for login and Home collects again after it.
        if (route == null || !Graph.auth.isLoggedIn) return
        if (route == "news_article") return
        PushRouteStore.consume()
        ChatStore.refreshUnread()
        // runCatching drops any failure from the token or status fetch, so the dialog simply does
        // not open.
        if (route == "merchant_approved") { runCatching {
            Graph.auth.validAccessToken()?.let { token ->
                val status = MerchantApi.status(token)
                if (status.ackRequired) {
                    approvalName.value = status.merchantName ?: ""
                    showApproval.value = true
                }}} }
        else {
            selected.intValue = 3
        }

    }
}
