/*
 * Submits the certificate form using a valid access token, then calls onSubmitted or shows the
 * error message.
 */
package com.lorvero.lorvero.ui.merchant

import androidx.compose.runtime.MutableState

import com.lorvero.lorvero.Graph

/** 提交商家认证表单。 */
internal suspend fun submitCertificate(
    submitting: MutableState<Boolean>,
    photoUrl: String,
    licenseType: MutableState<String>,
    licenseNo: MutableState<String>,
    registeredName: MutableState<String>,
    legalPerson: MutableState<String>,
    onSubmitted: () -> Unit,
    errorText: MutableState<String?>,
) {
    // Without a token this returns silently after clearing submitting.
    val token = Graph.auth.validAccessToken() ?: run { submitting.value = false; return }
    runCatching {
        MerchantShopApi.certSubmit(
            licenseType = licenseType.value,
            licenseNo = licenseNo.value.trim(),
            registeredName = registeredName.value.trim(),
            legalPerson = legalPerson.value.trim(),
            photoUrl = photoUrl,
            token = token,
        )
    }.onSuccess { onSubmitted() }
        .onFailure { errorText.value = it.message ?: "提交失败，请重试" }
    // Reset after success or failure so the form leaves its busy state.
    submitting.value = false
}
