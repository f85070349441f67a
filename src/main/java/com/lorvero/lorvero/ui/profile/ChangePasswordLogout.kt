package com.lorvero.lorvero.ui.profile

import com.lorvero.lorvero.Graph

internal suspend fun changePasswordLogout(onLoggedOut: () -> Unit) {
    // The session is cleared before onLoggedOut runs, so navigation follows logout.
    Graph.auth.logout()
    onLoggedOut()
}
