/*
 * Serves as a no-argument click callback that sets its one item as the current practice target in
 * shared state.
 */
package com.lorvero.lorvero.ui.learn

import androidx.compose.runtime.MutableState

/**
 * 选择此升级项为练习目标。
 */
internal class PracticeSelector(
    private val item: LearnDefectItem,
    private val practicing: MutableState<LearnDefectItem?>,
) : () -> Unit {
    override fun invoke() {
        selectPractice()
    }

    fun selectPractice() {
        practicing.value = item
    }
}
