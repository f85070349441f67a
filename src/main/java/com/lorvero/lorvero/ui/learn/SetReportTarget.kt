/*
 * A callback that stores only the comment's id in reportTarget, so that comment becomes the one to
 * report.
 */
package com.lorvero.lorvero.ui.learn

import androidx.compose.runtime.MutableState

private class SetReportTarget(
    private val comment: LearnComment,
    private val reportTarget: MutableState<Int?>,
) : () -> Unit {
    override fun invoke() {
        reportTarget.value = comment.id
    }
}
