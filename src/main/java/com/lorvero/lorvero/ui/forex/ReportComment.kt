/*
 * Reports one comment with a reason and shows the result of the report call as a short toast.
 */
package com.lorvero.lorvero.ui.forex

import android.content.Context
import android.widget.Toast

import com.lorvero.lorvero.ui.common.ugcReport

private suspend fun reportComment(id: Int, reason: String, context: Context) {
    // If the call throws, nothing is shown.
    runCatching { ugcReport("forex_post_comment", id, reason) }
        .onSuccess { Toast.makeText(context, it, Toast.LENGTH_SHORT).show() }
}
