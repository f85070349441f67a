package com.lorvero.lorvero.ui.circle

import android.content.Context
import android.widget.Toast

import com.lorvero.lorvero.ui.common.ugcReport

private suspend fun reportUser(userId: Int, reason: String, context: Context) {
    // Success shows the returned message; failure falls back to generic text when the error has no
    // message.
    runCatching { ugcReport("user", userId, reason) }
        .onSuccess { msg -> Toast.makeText(context, msg, Toast.LENGTH_SHORT).show() }
        .onFailure { Toast.makeText(context, it.message ?: "提交失败", Toast.LENGTH_SHORT).show() }
}
