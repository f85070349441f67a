package com.lorvero.lorvero

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import com.lorvero.lorvero.ui.circle.UserProfileScreen

// Route builders for the news and user screens, and the argument setup helpers used by the navigation graph.
@Composable
private fun UserProfileRoute(controller: NavHostController, current: MutableState<Boolean>, scope: AnimatedContentScope, entry: NavBackStackEntry) {
    val userId = entry.arguments?.getInt("id") ?: 0
    val onBack = remember(controller) { { controller.popBackStack(); Unit } }
    val onDetail = remember(controller) { { type: String, exerciseId: Int -> controller.navigate("detail/$type/$exerciseId") }  }
    val onDone = remember { { setFlag(current, true) } }
    // The Boolean is written as "true" or "false", which BoolType parses back.
    val onFollowOpen = remember(controller) { { followUserId: Int, following: Boolean, type: String -> controller.navigate("follow/$followUserId/$following/$type") }  }
    val onNewsOpen = remember(controller) { { newsId: Int -> controller.navigate("news_article/$newsId") }  }
    // The route must be registered in the graph, or navigate throws IllegalArgumentException.
    val onProfileOpen = remember(controller) { { route: String -> controller.navigate(route) }  }
    UserProfileScreen(
        userId = userId,
        onBack = onBack,
        onDetail = onDetail,
        onDone = onDone,
        onFollowOpen = onFollowOpen,
        onNewsOpen = onNewsOpen,
        onProfileOpen = onProfileOpen,
    )
}
