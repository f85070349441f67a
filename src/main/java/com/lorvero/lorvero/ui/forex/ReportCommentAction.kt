/*
 * When invoked, stores the captured comment's id in the shared report-target state.
 */
package com.lorvero.lorvero.ui.forex

import androidx.compose.runtime.MutableState

private class ReportCommentAction(
    private val comment: FXComment,
    private val reportTarget: MutableState<Int?>
) : () -> Unit {
    override fun invoke() {
        reportTarget.value = comment.id
    }
}
