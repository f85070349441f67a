/*
 * Runs one shop-profile save: gets a valid access token, sends the profile and current logo URI
 * through MerchantShopApi, and on success copies the returned nickname, avatar URL and company
 * name into Graph.auth, shows a toast and calls onDismiss. A failed request only sets errorText.
 */
package com.lorvero.lorvero.ui.merchant

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.lorvero.lorvero.Graph

// Uploads the edited shop profile, then mirrors the result into the local auth state.
internal class SaveShopProfileAction(
    private val saving: MutableState<Boolean>,
    private val context: Context,
    private val profile: ShopProfile,
    private val logoUri: MutableState<Uri?>,
    private val onDismiss: () -> Unit,
    private val errorText: MutableState<String>,
) {
    suspend operator fun invoke() {
        val token = Graph.auth.validAccessToken()
        // With no token, nothing is sent and errorText stays unchanged.
        if (token == null) {
            saving.value = false
            return
        }
        val res = runCatching {
            MerchantShopApi.updateProfile(context, profile, logoUri.value, token)
        }
        res.getOrNull()?.let { r ->
            Graph.auth.applyProfile(r.nickname, r.avatarUrl)
            // Merchant status is written as "approved" whatever the response holds.
            Graph.auth.applyMerchantUpdate("approved", r.companyName)
            Toast.makeText(context, "已保存", Toast.LENGTH_SHORT).show()
            onDismiss()
        }
        res.exceptionOrNull()?.let { errorText.value = it.message ?: "保存失败，请重试" }
        saving.value = false
    }
}
