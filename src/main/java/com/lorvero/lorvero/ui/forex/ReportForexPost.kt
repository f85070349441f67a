/*
 * Sends a forex_post report with the given reason; success shows the returned value as a short
 * toast, failure shows nothing.
 */
package com.lorvero.lorvero.ui.forex

import android.content.Context
import android.widget.Toast
import com.lorvero.lorvero.ui.common.ugcReport

private suspend fun reportForexPost(
    id: Int,
    reason: String,
    context: Context,
) {
    runCatching { ugcReport("forex_post", id, reason) }.onSuccess {
        Toast.makeText(context, it, Toast.LENGTH_SHORT).show()
    }
}
