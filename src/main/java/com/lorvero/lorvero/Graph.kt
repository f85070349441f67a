/*
 * Holds the app-wide ApiClient, AuthStore and application Context; init must run before any of
 * them is read, and AuthStore receives the same ApiClient.
 */
package com.lorvero.lorvero

import android.content.Context
import com.lorvero.lorvero.core.ApiClient
import com.lorvero.lorvero.core.AuthStore

object Graph {
    lateinit var api: ApiClient
        private set
    lateinit var auth: AuthStore
        private set
    lateinit var appContext: Context
        private set

    fun init(context: Context) {
        val app = context.applicationContext
        appContext = app
        api = ApiClient()
        auth = AuthStore(app, api)
    }
}
