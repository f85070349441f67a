package com.lorvero.lorvero.ui.publish

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Process-wide holder for the "publishing as" target; null when none is chosen.
 * Cleared with [reset].
 */
object OperatorPublishStore {

    private val _target = MutableStateFlow<PublishAsTarget?>(null)
    val target: StateFlow<PublishAsTarget?> = _target

    /**
     * Passing null has the same effect as reset.
     */
    fun set(target: PublishAsTarget?) { _target.value = target }
    /**
     * Null both when no target is chosen and after reset.
     */
    val currentTargetId: Int? get() = _target.value?.id
    fun reset() { _target.value = null }
}
