/*
 * Raises the loading flag while the alert list reloads, then clears it.
 */
package com.lorvero.lorvero.ui.forex

import androidx.compose.runtime.MutableState

suspend fun refreshForexAlerts(loading: MutableState<Boolean>, alerts: MutableState<List<FXAlert>>) {
    loading.value = true
    loadForexAlerts(alerts)
    loading.value = false
}
