package com.lorvero.lorvero

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavArgumentBuilder
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import com.lorvero.lorvero.ui.circle.FollowListScreen
import com.lorvero.lorvero.ui.detail.DetailScreen
import com.lorvero.lorvero.ui.shop.ShopProductDetailScreen

@Composable
private fun followListRoute(
    nav: NavHostController,
    @Suppress("UNUSED_PARAMETER") a: AnimatedContentScope,
    e: NavBackStackEntry,
) {
    // Missing arguments fall back to user 0, not self, and the following list. Bundle.getInt also
    // yields 0 for an absent key.
    val userId = e.arguments?.getInt("userId") ?: 0
    val isMe = e.arguments?.getBoolean("self") ?: false
    val type = e.arguments?.getString("type") ?: "following"
    FollowListScreen(userId, isMe, type, { nav.popBackStack() }, { id -> nav.navigate("user/$id") })
}

/**
 * Declared types must match the getters the routes read with.
 */
private fun NavArgumentBuilder.str() { type = NavType.StringType }

private fun NavArgumentBuilder.int() { type = NavType.IntType }

// Shop products have their own detail screen; every other type uses the generic one.
@Composable
private fun detailRoute(
    nav: NavHostController,
    messagesOpen: MutableState<Boolean>,
    @Suppress("UNUSED_PARAMETER") a: AnimatedContentScope,
    e: NavBackStackEntry,
) {
    // Without a type argument the entry counts as a classified, so it never reaches the shop
    // screen.
    val type = e.arguments?.getString("type") ?: "classified"
    val id = e.arguments?.getInt("id") ?: 0
    if (type == "shopproduct") {
        ShopProductDetailScreen(
            id,
            onBack = { nav.popBackStack() },
            onOpenUser = { uid -> nav.navigate("user/$uid") },
            onOpenPublicChat = { messagesOpen.value = true },
        )
    } else DetailScreen(
        type, id,
        onBack = { nav.popBackStack() },
        onNavigate = { t, entityId -> nav.navigate("detail/$t/$entityId") },
    )
}
