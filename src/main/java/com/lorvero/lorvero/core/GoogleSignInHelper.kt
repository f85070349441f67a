/*
 * Obtains a Google ID token string for sign-in. It asks Credential Manager for a Google ID
 * credential first, and falls back to GoogleBrowserAuth.signIn when no credential is available or
 * any other non-cancellation error occurs. When the user dismisses the sheet, the call ends with
 * CancelledException. Coroutine cancellation is passed on unchanged.
 */
package com.lorvero.lorvero.core

import android.content.Context
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import kotlin.coroutines.cancellation.CancellationException

/**
 * Google 登录：首选 Credential Manager（系统级 One Tap）；用户主动取消（关闭面板）则直接抛出
 * [CancelledException]，不自动开浏览器。
 *
 * 取凭据时出现其它异常（含无可用凭据）则回退网页流程 [GoogleBrowserAuth]。
 * 取到的凭据不是 Google ID Token 时抛出 [ApiClient.ApiException]。
 */
object GoogleSignInHelper {

    /** 用户主动关闭登录面板。 */
    class CancelledException : Exception()

    private const val WEB_CLIENT_ID =
        "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com"

    /**
     * Must be called from a coroutine; whichever path succeeds, the caller receives the same kind
     * of result, an ID token string.
     */
    suspend fun signIn(context: Context): String {
        // Turning off the authorized-accounts filter lets the sheet offer every Google account on
        // the device, not only ones that signed in before.
        val option = GetGoogleIdOption.Builder()
            .setServerClientId(WEB_CLIENT_ID)
            .setFilterByAuthorizedAccounts(false)
            .build()
        val request = GetCredentialRequest.Builder()
            .addCredentialOption(option)
            .build()

        val result = try {
            CredentialManager.create(context).getCredential(context, request)
        } catch (e: GetCredentialCancellationException) {
            // 用户主动关闭 → 静默，不弹浏览器
            throw CancelledException()
        } catch (e: NoCredentialException) {
            // 无任何可用账号/Credential Provider → 走网页兜底
            return GoogleBrowserAuth.signIn(context)
        } catch (e: CancellationException) {
            // This catch must stay above the generic Exception catch; otherwise a cancelled
            // coroutine would open the browser fallback instead of stopping.
            throw e
        } catch (e: Exception) {
            // 其它意外错误 → 也走网页兜底，而不是直接失败
            return GoogleBrowserAuth.signIn(context)
        }
        val credential = result.credential
        // Only a custom credential carrying the Google ID token type is accepted; any other
        // credential type becomes an ApiException rather than a browser retry.
        if (credential is CustomCredential &&
            credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
        ) {
            return GoogleIdTokenCredential.createFrom(credential.data).idToken
        } else {
            throw ApiClient.ApiException(
                "Google 登录失败，请重试",
            )
        }
    }
}
