package com.lorvero.lorvero.ui.forex

import androidx.compose.runtime.MutableState

/**
 * When invoked, writes the captured comment into the shared reply-target state.
 */
private class ReplyToItemAction(
    private val comment: FXComment,
    private val replyTarget: MutableState<FXComment?>
) : () -> Unit {
    override fun invoke() {
        replyTarget.value = comment
    }
}
