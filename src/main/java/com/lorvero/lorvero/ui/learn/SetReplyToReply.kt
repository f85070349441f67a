/*
 * A callback that makes this reply the reply target by writing it into the shared replyTo state.
 */
package com.lorvero.lorvero.ui.learn

import androidx.compose.runtime.MutableState

private class SetReplyToReply(
    private val reply: LearnComment,
    private val replyTo: MutableState<LearnComment?>,
) : () -> Unit {
    override fun invoke() {
        replyTo.value = reply
    }
}
