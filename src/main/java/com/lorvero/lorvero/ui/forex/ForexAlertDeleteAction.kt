/*
 * Wraps a delete as a no-argument callback, so a click handler can start deleteForexAlert in the
 * given coroutine scope.
 */
package com.lorvero.lorvero.ui.forex

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ForexAlertDeleteAction(private val scope: CoroutineScope, private val alert: FXAlert, private val alerts: MutableState<List<FXAlert>>) : () -> Unit {
    override fun invoke() {
        // Returns at once; each invocation launches its own coroutine.
        scope.launch {
            deleteForexAlert(alert, alerts)
        }
    }
}
