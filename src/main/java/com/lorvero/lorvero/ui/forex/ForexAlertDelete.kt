/*
 * Deletes one alert on the server and reloads the shared list only if that call succeeds; without
 * a valid token it returns silently.
 */
package com.lorvero.lorvero.ui.forex

import androidx.compose.runtime.MutableState
import com.lorvero.lorvero.Graph

suspend fun deleteForexAlert(alert: FXAlert, alerts: MutableState<List<FXAlert>>) {
    val token = Graph.auth.validAccessToken() ?: return
    // A thrown error is captured here, so a failed delete leaves the list unchanged.
    val result = runCatching { ForexService.deleteAlert(token, alert.id) }
    if (result.isSuccess) loadForexAlerts(alerts)
}
