package com.lorvero.lorvero.ui.interpreter

import androidx.compose.runtime.MutableState

/**
 * The file name and MIME type are fixed, so every recording is sent as an m4a voice upload.
 */
private suspend fun sendRecordedVoice(bytes: ByteArray, conversationId: MutableState<Int>, forceNewConversation: MutableState<Boolean>, connectionId: String): TChatService.Message {
    val cid = conversationId.value
    val forceNew = forceNewConversation.value

    return TChatService.sendMedia("voice", bytes, "voz.m4a", "audio/m4a", cid, forceNew, connectionId)
}
