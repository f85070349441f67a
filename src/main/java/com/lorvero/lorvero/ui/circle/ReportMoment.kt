package com.lorvero.lorvero.ui.circle

import android.content.Context
import android.widget.Toast
import com.lorvero.lorvero.ui.common.ugcReport

suspend fun reportMoment(momentId: Int, reason: String, context: Context) {
    // Errors never propagate: success shows the returned text, failure its message or a fallback.
    runCatching { ugcReport("moment", momentId, reason) }
        .onSuccess { Toast.makeText(context, it, Toast.LENGTH_SHORT).show() }
        .onFailure { Toast.makeText(context, it.message ?: "提交失败", Toast.LENGTH_SHORT).show() }
}
