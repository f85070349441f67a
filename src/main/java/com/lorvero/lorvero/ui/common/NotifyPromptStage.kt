/*
 * Trigger points for requesting notification permission, each with its own persisted key.
 */
package com.lorvero.lorvero.ui.common

/**
 * 通知授权请求的触发节点。每个节点只请求一次（由 NotifyPromptStore 持久化）。
 */
enum class NotifyPromptStage(val key: String) {
    FIRST_LAUNCH("stage_first"),

    SECOND_VISIT("stage_second"),

    AFTER_LOGIN("stage_login")
}
