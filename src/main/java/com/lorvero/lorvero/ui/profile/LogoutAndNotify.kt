package com.lorvero.lorvero.ui.profile

import com.lorvero.lorvero.Graph

/** 先注销账号、再通知上层 */
private suspend fun logoutAndNotify(onLoggedOut: () -> Unit) {
    Graph.auth.logout()
    // Runs only after logout completes; a throwing logout skips it.
    onLoggedOut()
}
