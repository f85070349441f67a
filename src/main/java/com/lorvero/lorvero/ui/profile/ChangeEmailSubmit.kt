package com.lorvero.lorvero.ui.profile

import androidx.compose.runtime.MutableState
import com.lorvero.lorvero.Graph
import org.json.JSONObject

/**
 * Email and code are trimmed before sending, but the password goes exactly as typed.
 */
internal suspend fun changeEmailSubmit(
    onBack: () -> Unit,
    newEmail: MutableState<String>,
    code: MutableState<String>,
    password: MutableState<String>,
    notice: MutableState<String>,
    submitting: MutableState<Boolean>,
) {
    runCatching {
        val resp = SecurityApi.post(
            JSONObject()
                .put("action", "change_email")
                .put("new_email", newEmail.value.trim())
                .put("code", code.value.trim())
                .put("password", password.value)
        )
        if (resp.optBoolean("success")) {
            // Falls back to the trimmed input when the response carries no "email".
            Graph.auth.applyEmailUpdate(resp.optString("email", newEmail.value.trim()))
            onBack()
        } else {
            notice.value = resp.optString("message", "操作失败")
        }
    }.onFailure { notice.value = "网络错误，请重试" }
    submitting.value = false
}
