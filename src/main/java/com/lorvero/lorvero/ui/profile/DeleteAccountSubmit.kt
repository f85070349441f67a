package com.lorvero.lorvero.ui.profile

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun deleteAccountSubmit(
    code: MutableState<String>,
    showDeleted: MutableState<Boolean>,
    notice: MutableState<String>,
    submitting: MutableState<Boolean>,
) {
    runCatching {
        val resp = SecurityApi.post(
            JSONObject()
                .put("action", "delete_account")
                .put("code", code.value.trim())
        )
        // Only sets the flag; no logout happens here.
        if (resp.optBoolean("success")) showDeleted.value = true
        else notice.value = resp.optString("message", "操作失败")
    }.onFailure { notice.value = "网络错误，请重试" }
    // Reached after success, rejection or a thrown error, since runCatching absorbs failures.
    submitting.value = false
}
