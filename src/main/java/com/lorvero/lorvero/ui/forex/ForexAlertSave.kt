/*
 * Submits a new forex alert built from the form's state values and reports the outcome with a
 * toast, resetting the saving flag on every path that returns normally.
 */
package com.lorvero.lorvero.ui.forex

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.lorvero.lorvero.Graph

suspend fun saveForexAlert(
    context: Context,
    saving: MutableState<Boolean>,
    value: Double,
    base: MutableState<String>,
    quote: MutableState<String>,
    cond: MutableState<String>,
    daily: MutableState<Boolean>,
    onSaved: () -> Unit
) {
    val token = Graph.auth.validAccessToken()
    // Without a valid token the save stops here after a toast, and saving is cleared before
    // returning.
    if (token == null) {
        Toast.makeText(context, "请先登录", Toast.LENGTH_SHORT).show()
        saving.value = false
        return
    }
    val result = runCatching {
        // The price type is always "mid"; the daily flag selects "daily", otherwise "once".
        ForexService.addAlert(token, base.value, quote.value, "mid", cond.value, value, if (daily.value) "daily" else "once")
    }
    if (result.isSuccess) onSaved()
    // On failure the toast shows the exception's message, or a fallback text when the message is
    // null.
    result.exceptionOrNull()?.let { Toast.makeText(context, it.message ?: "保存失败", Toast.LENGTH_SHORT).show() }
    saving.value = false
}
