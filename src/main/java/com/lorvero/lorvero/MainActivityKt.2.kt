package com.lorvero.lorvero

import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import com.lorvero.lorvero.ui.channel.MoreDirectoryScreen
import java.net.URLEncoder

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

