/*
 * Wraps a toggle as a no-argument callback that launches toggleForexAlert in the given scope and
 * returns before the request finishes.
 */
package com.lorvero.lorvero.ui.forex

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ForexAlertToggleAction(private val scope: CoroutineScope, private val alert: FXAlert, private val alerts: MutableState<List<FXAlert>>) : () -> Unit {
    override fun invoke() {
        scope.launch {
            toggleForexAlert(alert, alerts)
        }
    }
}
