package com.lorvero.lorvero.ui.agent

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.lorvero.lorvero.Graph

/** 加载下一页待办明细并追加到列表 */
internal suspend fun loadPendingLedger(
    ledgerPage: MutableIntState,
    ledger: MutableState<List<AgentLedgerItem>>,
    ledgerHasMore: MutableState<Boolean>
) {
    // Without a token, nothing changes, including the page number.
    val tok = Graph.auth.validAccessToken() ?: return
    // The page advances only once its entries are in, so starting from 0 the first call fetches
    // page 1, and a page that failed or was cancelled is asked for again by the next call.
    val next = ledgerPage.intValue + 1
    runCatching { AgentService.ledger(next, "pending", tok) }
        .onSuccess { (list, more) ->
            ledger.value = ledger.value + list; ledgerHasMore.value = more; ledgerPage.intValue = next
        }
}
