package com.lorvero.lorvero.core

import android.content.Context

/**
 * Stand-in: Google's web sign-in flow (a sign-in service) can't be had on this host and is not
 * rebuilt. It refuses like a flow that found no account, so the login screen shows the message.
 */
object GoogleBrowserAuth {
    suspend fun signIn(context: Context): String =
        throw ApiClient.ApiException("Google 登录不可用")
}
