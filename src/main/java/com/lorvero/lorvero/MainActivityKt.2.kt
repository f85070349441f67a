package com.lorvero.lorvero

import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import com.lorvero.lorvero.ui.channel.MoreDirectoryScreen
import com.lorvero.lorvero.ui.search.SearchScreen
import java.net.URLEncoder

/**
 * Type and itemId go into the path unencoded, so type must hold no '/' to stay a single path
 * segment.
 */
private fun navigateDetail(controller: NavHostController, type: String, itemId: Int) =
    controller.navigate("detail/$type/$itemId")

private fun navigateSearch(controller: NavHostController) =
    controller.navigate("search")

private fun navigatePublish(controller: NavHostController) = controller.navigate("publish")

internal fun NavGraphBuilder.moreDirectoryDestination(
    controller: NavHostController,
) {
    composable("more") {
        MoreDirectoryScreen(
            onBack = { popBack(controller) },
            onOpenChannel = { title, query ->
                // Title and query are URL-encoded so they fit into the route path.
                val tEnc = URLEncoder.encode(title, "UTF-8")
                val q    = URLEncoder.encode(query, "UTF-8")
                controller.navigate("channel/$tEnc/$q")
            },
            onOpenPublish = { navigatePublish(controller) },
        )
    }
}

internal fun NavGraphBuilder.searchDestination(controller: NavHostController) {
    composable("search") {
        SearchScreen(
            onBack        = { popBack(controller) },
            onOpenMovie   = { type, id -> navigateDetail(controller, type, id) },
            onOpenProfile = { u -> controller.navigate("user/$u") },
            showBackButton = true,
        )
    }
}

internal fun NavGraphBuilder.searchPanelDestination(controller: NavHostController) {
    // This is the same screen as "search", but showBackButton keeps its default.
    composable("search_panel") {
        SearchScreen(
            onBack        = { popBack(controller) },
            onOpenMovie   = { type, id -> navigateDetail(controller, type, id) },
            onOpenProfile = { u -> controller.navigate("user/$u") },
        )
    }
}
