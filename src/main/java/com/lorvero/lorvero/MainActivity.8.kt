package com.lorvero.lorvero

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

@Composable
private fun AnimatedContentScope.MerchantEntryDestination(nav: NavHostController, entry: NavBackStackEntry) {
    com.lorvero.lorvero.ui.merchant.MerchantEntryScreen(onBack = { nav.popBackStack() })
}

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

/**
 * The menu click only sets showNewsSearch; the state's owner decides what opens, and nothing is
 * pushed on the back stack.
 */
@Composable
private fun AnimatedContentScope.NewsDestination(nav: NavHostController, showNewsSearch: MutableState<Boolean>, entry: NavBackStackEntry) {
    // Profile and article ids become route path segments, so each needs a registered route taking
    // that argument.
    com.lorvero.lorvero.ui.news.NewsScreen(
        onBack = { nav.popBackStack() },
        onMenuClick = { showNewsSearch.value = true },
        onProfile = { id -> nav.navigate("user/${id}") },
        onSearch = { nav.navigate("news_search") },
        onTips = { nav.navigate("news_tips") },
        onArticleClick = { id -> nav.navigate("news_article/${id}") }
    )
}
