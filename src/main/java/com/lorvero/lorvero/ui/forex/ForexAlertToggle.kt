/*
 * Toggles one alert on the server and reloads the shared list only if that call succeeds; without
 * a token it returns silently.
 */
package com.lorvero.lorvero.ui.forex

import androidx.compose.runtime.MutableState
import com.lorvero.lorvero.Graph

suspend fun toggleForexAlert(alert: FXAlert, alerts: MutableState<List<FXAlert>>) {
    val token = Graph.auth.validAccessToken() ?: return
    val result = runCatching { ForexService.toggleAlert(token, alert.id) }
    if (result.isSuccess) loadForexAlerts(alerts)
}
