/*
 * Reacts to an ICE connection change by failing the client, but only while it is live.
 */
package com.lorvero.lorvero.ui.interpreter

/** ICE 连接变化:直播中则以“连接中断”结束。 */
internal fun handleIceConnectionChange(client: InterpreterClient) {
    if (client.phase == InterpreterClient.Phase.LIVE) client.fail("连接中断")
}
