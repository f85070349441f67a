package com.lorvero.lorvero.ui.agent

/** 流水中的一笔。 */
data class AgentLedgerItem(
    val id: Int,
    val kindLabel: String,
    val amountCents: Int,
    val status: String,
    val headNickname: String?,
    val createdAt: String,
)
