package com.lorvero.lorvero

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import com.lorvero.lorvero.ui.circle.UserProfileScreen
import com.lorvero.lorvero.ui.news.NewsSearchScreen
import com.lorvero.lorvero.ui.news.NewsSingleScreen
import com.lorvero.lorvero.ui.news.NewsTipFormScreen
import com.lorvero.lorvero.ui.news.NewsTipScreen

// Route builders for the news and user screens, and the argument setup helpers used by the navigation graph.
@Composable
private fun NewsSearchRoute(controller: NavHostController, scope: AnimatedContentScope, entry: NavBackStackEntry) {
    // The trailing Unit drops popBackStack's Boolean so the lambda fits a () -> Unit parameter.
    // Keying on controller keeps the same callback across recompositions.
    val onBack = remember(controller) { { controller.popBackStack(); Unit } }
    val onNewsOpen = remember(controller) { { newsId: Int -> controller.navigate("news_article/$newsId") }  }
    NewsSearchScreen(
        onBack = onBack,
        onNewsOpen = onNewsOpen,
    )
}

@Composable
private fun NewsTipRoute(controller: NavHostController, current: MutableState<Boolean>, scope: AnimatedContentScope, entry: NavBackStackEntry) {
    val onBack = remember(controller) { { controller.popBackStack(); Unit } }
    // Remembered with no key, so it keeps the `current` passed at first composition.
    val onDone = remember { { setFlag(current, true) } }
    val onSubmitTip = remember(controller) { { controller.navigate("news_tip_form") }  }
    NewsTipScreen(
        onBack = onBack,
        onDone = onDone,
        onSubmitTip = onSubmitTip,
    )
}

@Composable
private fun NewsTipFormRoute(controller: NavHostController, scope: AnimatedContentScope, entry: NavBackStackEntry) {
    val onBack = remember(controller) { { controller.popBackStack(); Unit } }
    // A submitted tip returns to the previous screen, the same way back does.
    val onSubmitted = remember(controller) { { controller.popBackStack(); Unit }  }
    NewsTipFormScreen(
        onBack = onBack,
        onSubmitted = onSubmitted,
    )
}

@Composable
private fun NewsSingleRoute(controller: NavHostController, current: MutableState<Boolean>, scope: AnimatedContentScope, entry: NavBackStackEntry) {
    // A missing argument bundle gives 0, and Bundle.getInt also returns 0 for an absent key, so id
    // 0 means "no id".
    val newsId = entry.arguments?.getInt("id") ?: 0
    val onBack = remember(controller) { { controller.popBackStack(); Unit } }
    val onDone = remember { { setFlag(current, true) } }
    val onFollowerOpen = remember(controller) { { userId: Int -> controller.navigate("user/$userId") }  }
    NewsSingleScreen(
        newsId = newsId,
        onBack = onBack,
        onDone = onDone,
        onFollowerOpen = onFollowerOpen,
    )
}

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
