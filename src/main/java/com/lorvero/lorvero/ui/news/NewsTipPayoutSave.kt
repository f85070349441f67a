package com.lorvero.lorvero.ui.news

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.lorvero.lorvero.Graph

/**
 * Saves the payout details, reloads the tip status and then opens the tip form.
 * Does nothing when no access token is available.
 */
class NewsTipPayoutSave(
    private val saving: MutableState<Boolean>,
    private val keyType: MutableState<String>,
    private val key: MutableState<String>,
    private val name: MutableState<String>,
    private val onOpenForm: () -> Unit,
    private val showPayout: MutableState<Boolean>,
    private val status: MutableState<NewsTipStatus?>,
    private val context: Context,
) {
    suspend operator fun invoke() {
        // Returns before saving is set, so nothing happens without a token.
        val token = Graph.auth.validAccessToken() ?: return
        saving.value = true
        runCatching {
            NewsService.savePayout(
                token = token,
                paymentType = keyType.value,
                paymentKey = key.value.trim(),
                recipientName = name.value.trim(),
            )
        }.onSuccess {
            // Hide the payout view and reload status before the form opens; a failed save skips
            // all three.
            showPayout.value = false
            load(status)
            onOpenForm()
        }.onFailure {
            Toast.makeText(context, it.message ?: "保存失败", Toast.LENGTH_SHORT).show()
        }
        // Cleared on both paths, since runCatching keeps failures from escaping.
        saving.value = false
    }
}
