/*
 * A callback that makes this comment the reply target by writing it into the shared replyTo state.
 */
package com.lorvero.lorvero.ui.learn

import androidx.compose.runtime.MutableState

private class SetReplyTo(
    private val comment: LearnComment,
    private val replyTo: MutableState<LearnComment?>,
) : () -> Unit {
    override fun invoke() {
        replyTo.value = comment
    }
}
