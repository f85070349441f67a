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

