/*
 * Shares chat state across the app through flows: pushed events go to any listening screen, a
 * signal asks the conversation list to reload, and the unread total feeds the tab label.
 */
package com.lorvero.lorvero.ui.messages

import com.lorvero.lorvero.Graph
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONObject

/**
 * 聊天的全局状态：推送来的实时事件（聊天室与会话列表订阅）、会话列表刷新信号、未读总数（消息 tab 角标）。
 */
object ChatStore {
    /**
     * Up to 64 events wait for slow collectors before the oldest are dropped, so tryEmit never
     * fails; with replay 0, events emitted while nobody collects are not kept.
     */
    private val incoming = MutableSharedFlow<JSONObject>(extraBufferCapacity = 64, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    /** 实时聊天事件（推送数据），聊天室按 conversation_id 取用。 */
    val chatIncoming: SharedFlow<JSONObject> = incoming

    /**
     * One pending slot with DROP_OLDEST means repeated signals collapse into a single reload.
     */
    private val listRefresh = MutableSharedFlow<Unit>(extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    /** 会话列表需要重新加载。 */
    val listRefreshes: SharedFlow<Unit> = listRefresh

    private val unreadTotal = MutableStateFlow(0)
    /** 未读消息总数。 */
    val unread: StateFlow<Int> = unreadTotal

    /** 推送到达的聊天事件：交给订阅者（聊天室、会话列表）。 */
    fun emitIncoming(event: JSONObject) {
        incoming.tryEmit(event)
    }

    fun notifyListRefresh() {
        listRefresh.tryEmit(Unit)
    }

    /** 从服务端取未读总数；未登录时为 0。 */
    suspend fun refreshUnread() {
        val token = Graph.auth.validAccessToken()
        if (token == null) { unreadTotal.value = 0; return }
        // A failed fetch keeps the previous total.
        runCatching { ChatService.fetchUnread(token) }.onSuccess { unreadTotal.value = it }
    }
}
