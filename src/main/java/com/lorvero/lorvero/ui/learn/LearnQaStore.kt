package com.lorvero.lorvero.ui.learn

import com.lorvero.lorvero.Graph
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Process-wide store for the learn Q&A conversation and its session, kept outside any
 * screen so the chat state outlives navigation.
 */
object LearnQaStore {

    private val _messages = MutableStateFlow<List<LearnQaMessage>>(emptyList())
    val messages: StateFlow<List<LearnQaMessage>> = _messages

    private val _sending = MutableStateFlow(false)
    val sending: StateFlow<Boolean> = _sending

    private val _errorText = MutableStateFlow<String?>(null)
    val errorText: StateFlow<String?> = _errorText

    var sessionId: Int? = null
        private set

    private var loaded = false

    // Temporary negative ids for locally added user messages
    private var nextLocalId = -1

    /**
     * Resumes the conversation from the server. Runs once; on failure the in-memory chat
     * is retained.
     */
    suspend fun loadIfNeeded() {
        if (loaded) return
        // Set before the request so repeated calls never resume twice; a failed or token-less
        // attempt still counts as loaded and is not retried.
        loaded = true
        val resumed = runCatching {
            // This return leaves loadIfNeeded itself, because runCatching is inline, so nothing is
            // resumed without a token.
            val token = Graph.auth.validAccessToken() ?: return
            LearnService.qaResume(token)
        }.onFailure { err ->
            if (err is CancellationException) {
                loaded = false
                throw err
            }
        }.getOrNull()
        if (resumed != null) {
            sessionId = resumed.sessionId
            _messages.value = resumed.messages
        }
    }

    /** Asks for a brief or detailed explanation of an item. */
    suspend fun explainItem(itemId: Int, mode: String) {
        val label = if (mode == "brief") "简短解释一下" else "详细解释一下"
        send(label) { token ->
            LearnService.qaTurnExplain(itemId, mode, sessionId, token)
        }
    }

    suspend fun sendText(text: String) {
        val trimmed = text.trim()
        if (trimmed.isEmpty()) return
        send(trimmed) { token -> LearnService.qaTurnText(trimmed, sessionId, token) }
    }

    suspend fun sendAudio(audioBase64: String) {
        send("(语音)") { token -> LearnService.qaTurnAudio(audioBase64, "m4a", sessionId, token) }
    }

    private suspend fun send(displayText: String, call: suspend (String) -> LearnService.QaTurnResult) {
        _errorText.value = null
        // Optimistic user bubble
        val localId = nextLocalId--
        _messages.value = _messages.value + LearnQaMessage(id = localId, role = "user", content = displayText)
        _sending.value = true
        runCatching {
            // The thrown message becomes errorText, so the user sees the login prompt.
            val token = Graph.auth.validAccessToken() ?: throw Exception("请先登录")
            call(token)
        }.onSuccess { turn ->
            sessionId = turn.sessionId
            _messages.value = _messages.value + LearnQaMessage(
                id = turn.messageId,
                role = "assistant",
                content = turn.reply,
            )
        }.onFailure { err ->
            if (err !is CancellationException) _errorText.value = err.message ?: "网络异常,请重试"
        }
        // Cleared after both success and failure.
        _sending.value = false
    }

    /** Resolves the audio URL for a message (fetches + caches; null on failure). */
    suspend fun fetchAudio(messageId: Int): String? {
        // Ids of zero or below are local user bubbles, so there is no stored audio to fetch.
        if (messageId <= 0) return null
        _messages.value.firstOrNull { it.id == messageId }?.audioUrl?.let { return it }
        val token = Graph.auth.validAccessToken() ?: return null
        val url = runCatching { LearnService.tutorMessageAudio(messageId, token) }.getOrNull()
            ?: return null
        // A new list is assigned so StateFlow collectors see the cached URL.
        _messages.value = _messages.value.map {
            if (it.id == messageId) it.copy(audioUrl = url) else it
        }
        return url
    }
}
