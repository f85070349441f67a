package com.lorvero.lorvero.ui.messages

/** 聊天对方（peer）。 */
data class ChatPeer(val kind: String, val id: Int, val nickname: String, val avatar: String?)
