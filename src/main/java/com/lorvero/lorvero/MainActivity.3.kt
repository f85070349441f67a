package com.lorvero.lorvero

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.rememberNavController

import com.lorvero.lorvero.core.AppUpdateStore
import com.lorvero.lorvero.core.PushRouteStore
import com.lorvero.lorvero.core.ShareRouteStore
import com.lorvero.lorvero.ui.auth.LoginScreen

import kotlinx.coroutines.flow.first

@Composable
private fun AppRoot() {
    val context = LocalContext.current
    val updateGate by AppUpdateStore.gate.collectAsState()

    // Keyed on Unit, so the update check runs once when AppRoot enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        AppUpdateStore.check(
            context = context.applicationContext,
            api = Graph.api,
        )
    }

    UpdateGateDialog(
        gate = updateGate,
        context = context,
    )
    var loginVisible by remember { mutableStateOf(false) }
    var merchantPendingAfterLogin by remember { mutableStateOf(false) }
    val navController = rememberNavController()

    LaunchedEffect(Unit) {
        ShareRouteStore.pendingFile.collect { file ->
            if (file == null) return@collect
            if (!Graph.authStore.isLoggedIn.first()) {
                loginVisible = true
                return@collect
            }
            // Pops an existing share_upload first, so a new shared file replaces that screen
            // instead of stacking a second copy.
            if (navController.currentDestination?.route == "share_upload") {
                navController.popBackStack()
            }
            navController.navigate("share_upload")
        }
    }

    LaunchedEffect(Unit) {
        PushRouteStore.pendingType.collect { type ->
            if (type == null) return@collect
            if (!Graph.authStore.isLoggedIn.first()) {
                loginVisible = true
                return@collect
            }
            // Consumed before navigating, so the same push type is not routed again.
            PushRouteStore.consume()
            navController.navigate(pushRouteForType(type))
        }
    }

    if (loginVisible) {
        LoginScreen(
            onBack = { loginVisible = false },
            onAuthed = {
                merchantPendingAfterLogin = true
                loginVisible = false
            },
        )
        // While login is shown, the NavHost and the merchant effect below are left out of
        // composition.
        return
    }

    // Once logged in, continue to the merchant screen.
    LaunchedEffect(merchantPendingAfterLogin) {
        if (merchantPendingAfterLogin) {
            // Cleared before navigating; the effect then relaunches with false and does nothing,
            // so "merchant" opens once per login.
            merchantPendingAfterLogin = false
            navController.navigate("merchant")
        }
    }

    NavHost(
        navController = navController,
        startDestination = "main",
    ) {
        buildNavGraph(navController, { loginVisible = true }, this)
    }
}
