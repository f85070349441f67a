/*
 * Detaches a lifecycle event observer from its owner's lifecycle when the enclosing disposable
 * effect leaves composition or its keys change.
 */
package com.lorvero.lorvero.ui.home

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver

/** Removes a lifecycle observer. */
class LifecycleObserverDisposer(
    private val owner: androidx.lifecycle.LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
    }
}
