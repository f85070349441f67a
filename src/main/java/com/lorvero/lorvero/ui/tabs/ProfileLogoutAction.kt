/*
 * Logs the user out through Graph.auth when invoked from a coroutine.
 */
package com.lorvero.lorvero.ui.tabs

import com.lorvero.lorvero.Graph

internal class ProfileLogoutAction {
    suspend operator fun invoke() {
        Graph.auth.logout()  }
}
