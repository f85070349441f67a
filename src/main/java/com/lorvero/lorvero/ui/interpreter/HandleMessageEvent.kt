/*
 * Passes incoming event text straight through to the client, unchanged.
 */
package com.lorvero.lorvero.ui.interpreter

/** 把收到的一条事件文本交给 [InterpreterClient.handleEvent] 处理。 */
internal fun handleMessageEvent(client: InterpreterClient, text: String) {
    client.handleEvent(text)
}
