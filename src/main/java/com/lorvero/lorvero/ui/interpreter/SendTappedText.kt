package com.lorvero.lorvero.ui.interpreter

import androidx.compose.runtime.MutableState

private suspend fun sendTappedText(text: String, conversationId: MutableState<Int>, forceNewConversation: MutableState<Boolean>, connectionId: String): TChatService.Message {
    // State is read at call time; later changes don't affect this send.
    val cid = conversationId.value
    val forceNew = forceNewConversation.value

    return TChatService.sendText(text, cid, forceNew, connectionId)
}
