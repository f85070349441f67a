/*
 * Reports a moment comment and shows the outcome as a short toast.
 */
package com.lorvero.lorvero.ui.circle

import android.content.Context
import android.widget.Toast
import com.lorvero.lorvero.ui.common.ugcReport

suspend fun reportComment(cid: Int, reason: String, context: Context) {
    // Errors are caught: success toasts the returned text, and failure toasts the error message or
    // a fixed fallback when it is null.
    runCatching { ugcReport("moment_comment", cid, reason) }
        .onSuccess { Toast.makeText(context, it, Toast.LENGTH_SHORT).show() }
        .onFailure { Toast.makeText(context, it.message ?: "提交失败", Toast.LENGTH_SHORT).show() }
}
