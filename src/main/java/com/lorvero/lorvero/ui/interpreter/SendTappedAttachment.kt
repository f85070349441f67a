package com.lorvero.lorvero.ui.interpreter

import androidx.compose.runtime.MutableState

private suspend fun sendTappedAttachment(attachment: PendingAttachment, conversationId: MutableState<Int>, forceNewConversation: MutableState<Boolean>, connectionId: String): TChatService.Message {
    // Values are read once here, so state changes during the suspended send don't alter this
    // request.
    val cid = conversationId.value
    val forceNew = forceNewConversation.value

    return TChatService.sendMedia(attachment.kind, attachment.bytes, attachment.filename, attachment.mime,
        cid, forceNew, connectionId)
}
