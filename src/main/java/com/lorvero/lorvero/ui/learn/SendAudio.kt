/*
 * Sends Base64-encoded audio through the Q&A store.
 */
package com.lorvero.lorvero.ui.learn

val sendAudio: suspend (String) -> Unit = { b64 -> LearnQaStore.sendAudio(b64) }
