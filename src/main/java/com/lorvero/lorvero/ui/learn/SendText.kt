/*
 * Sends text content through the Q&A store.
 */
package com.lorvero.lorvero.ui.learn

val sendText: suspend (String) -> Unit = { content -> LearnQaStore.sendText(content) }
