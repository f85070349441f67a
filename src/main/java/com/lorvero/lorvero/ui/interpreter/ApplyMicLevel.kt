/*
 * Forwards a scaled copy of the level snapshot to the client's mic level.
 */
package com.lorvero.lorvero.ui.interpreter

import kotlin.jvm.internal.Ref

/** 应用麦克风电平快照 lvl，按 *4 增益、上限 1.0 写入麦克风电平。 */
internal fun applyMicLevel(client: InterpreterClient, lvl: Ref.DoubleRef) {
    // Example: 0.1 becomes 0.4, and 0.3 becomes 1.2, which is capped at 1.0.
    client.setMicLevel((lvl.element * 4.0).coerceAtMost(1.0).toFloat())
}
