package com.lorvero.lorvero.ui.profile

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun changePasswordSubmit(
    code: MutableState<String>,
    newPassword: MutableState<String>,
    showSuccess: MutableState<Boolean>,
    notice: MutableState<String>,
    submitting: MutableState<Boolean>,
) {
    runCatching {
        val resp = SecurityApi.post(
            JSONObject()
                .put("action", "change_password")
                .put("code", code.value.trim())
                .put("new_password", newPassword.value)
        )
        // A response with no "success" field reads as false and shows the message instead.
        if (resp.optBoolean("success")) showSuccess.value = true
        else notice.value = resp.optString("message", "操作失败")
    }.onFailure { notice.value = "网络错误，请重试" }
    // Always reached, whatever the outcome.
    submitting.value = false
}
