package com.lorvero.lorvero

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

@Composable
private fun AnimatedContentScope.MenuPageDestination(nav: NavHostController, entry: NavBackStackEntry) {
    // Merchant is pushed above this page, so its onBack returns here.
    com.lorvero.lorvero.ui.profile.MenuPageScreen(onBack = { nav.popBackStack() },
        onMerchant = { nav.navigate("merchant") })
}

@Composable
private fun AnimatedContentScope.GrowthDestination(nav: NavHostController, entry: NavBackStackEntry) {
    com.lorvero.lorvero.ui.profile.GrowthScreen(onBack = { nav.popBackStack() })
}

@Composable
private fun AnimatedContentScope.BlockedListDestination(nav: NavHostController, entry: NavBackStackEntry) {
    com.lorvero.lorvero.ui.profile.BlockedListScreen(onBack = { nav.popBackStack() })
}

@Composable
private fun AnimatedContentScope.AccountSecurityDestination(nav: NavHostController, entry: NavBackStackEntry) {
    com.lorvero.lorvero.ui.profile.AccountSecurityScreen(
        onBack = { nav.popBackStack() },
        // Return to the main screen, keeping it on the back stack
        onLogoutResult = { nav.popBackStack("main", inclusive = false) }
    )
}

@Composable
private fun AnimatedContentScope.SettingsDestination(nav: NavHostController, entry: NavBackStackEntry) {
    // Logout pops back to "main" and keeps it, so this screen and everything above it leaves in
    // one step.
    com.lorvero.lorvero.ui.profile.SettingsScreen(
        onBack = { nav.popBackStack() },
        onLogoutResult = { nav.popBackStack("main", inclusive = false) },
        onBlockedList = { nav.navigate("blocked") },
        onAccountSecurity = { nav.navigate("security") }
    )
}
