package com.lorvero.lorvero.ui.circle

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class ObserverDisposable(private val lifecycleOwner: LifecycleOwner, private val observer: LifecycleEventObserver) : DisposableEffectResult {
    /**
     * Removes the observer when the effect leaves, so lifecycle events stop reaching it.
     */
    override fun dispose() { lifecycleOwner.lifecycle.removeObserver(observer) }
}
