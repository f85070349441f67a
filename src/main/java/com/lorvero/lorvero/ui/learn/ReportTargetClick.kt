/*
 * Click handler that puts the clicked comment's id into the shared reportTarget state.
 */
package com.lorvero.lorvero.ui.learn

import androidx.compose.runtime.MutableState

internal class ReportTargetClick(
    val comment: LearnComment,
    val reportTarget: MutableState<Int?>,
) : () -> Unit {
    override fun invoke() {
        reportTarget.value = comment.id
    }
}
