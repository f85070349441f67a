package com.lorvero.lorvero.ui.profile

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import com.lorvero.lorvero.Graph

// Account security page: reads the signed-in user, masks the local part of the email
// (keeps the first two characters) and places the page content inside ProfilePage.
@Composable
private fun SecurityMain(onBack: () -> Unit, onOpen: (SecPage) -> Unit) {
    val user by Graph.auth.user.collectAsState()
    val email = remember(user?.email) {
        val e = user?.email
        if (e != null) { val at = e.indexOf('@'); if (at > 0) e.substring(0, at).let { if (it.length > 2) it.take(2) + "***" else it } + e.substring(at) else e } else ""
    }
    ProfilePage("账号与安全", onBack) {
        securityContent(user = user, email = email, onOpen = onOpen)
    }
}
