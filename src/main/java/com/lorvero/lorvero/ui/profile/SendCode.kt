package com.lorvero.lorvero.ui.profile

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

private suspend fun sendCode(
    purpose: String,
    newEmail: String?,
    onSent: (String) -> Unit,
    onError: (String) -> Unit,
    countdown: MutableIntState,
    sending: MutableState<Boolean>
) {
    runCatching {
        val body = JSONObject().put("action", "send_code").put("purpose", purpose)
        // new_email is included only when non-null.
        if (newEmail != null) body.put("new_email", newEmail)
        val res = SecurityApi.post(body)
        if (res.optBoolean("success")) {
            countdown.intValue = 60
            onSent(res.optString("sent_to"))
        } else onError(res.optString("message", "发送失败"))
    }.onFailure { onError("网络错误，请重试") }
    // Outside runCatching, so sending is cleared after success, server error and network failure
    // alike.
    sending.value = false
}
