package com.lorvero.lorvero.ui.profile

import com.lorvero.lorvero.Graph

internal suspend fun deleteAccountLogout(onLoggedOut: () -> Unit) {
    Graph.auth.logout()
    // onLoggedOut is called only after logout() has returned.
    onLoggedOut()
}
