/*
 * Sends the chosen certificate photo and a valid access token to the extraction API, stores the
 * result, and copies recognised fields into the form state. If the call throws, its message is
 * shown and the photo is dropped.
 */
package com.lorvero.lorvero.ui.merchant

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.lorvero.lorvero.Graph

/** 识别证件照，把字段自动回填到表单。 */
internal suspend fun extractCertificate(
    extracting: MutableState<Boolean>,
    context: Context,
    uri: Uri,
    extract: MutableState<CertExtract?>,
    licenseType: MutableState<String>,
    registeredName: MutableState<String>,
    licenseNo: MutableState<String>,
    legalPerson: MutableState<String>,
    errorText: MutableState<String?>,
    photoUri: MutableState<Uri?>,
) {
    // Without a token this returns quietly after clearing the busy flag, with no error text set.
    val token = Graph.auth.validAccessToken() ?: run { extracting.value = false; return }
    runCatching { MerchantShopApi.certExtract(context, uri, token) }
        .onSuccess { r ->
            extract.value = r
            // 仅当识别拿到了真实信息时才回填（失败/非证件不覆盖用户已填的内容）
            if (r.aiAvailable && r.isLicense == true) {
                // Only the codes "br" and "cn" are accepted, so any other type leaves the user's
                // choice unchanged.
                r.licenseType?.takeIf { it == "br" || it == "cn" }?.let { licenseType.value = it }
                // Empty values are skipped so blank results never overwrite what the user typed.
                r.registeredName?.takeIf { it.isNotEmpty() }?.let { registeredName.value = it }
                r.licenseNo?.takeIf { it.isNotEmpty() }?.let { licenseNo.value = it }
                r.legalPerson?.takeIf { it.isNotEmpty() }?.let { legalPerson.value = it }
            }
        }
        .onFailure { errorText.value = it.message; photoUri.value = null }
    // Cleared after either outcome, since runCatching keeps a thrown error from skipping this
    // line.
    extracting.value = false
}
