package com.lorvero.lorvero

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavArgumentBuilder
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import com.lorvero.lorvero.ui.channel.ChannelHost

// Channel destination of the navigation graph, plus its argument builders.
private fun NavArgumentBuilder.titleArgument() {
    type = NavType.StringType
}

private fun NavArgumentBuilder.queryArgument() {
    type = NavType.StringType
}

@Composable
private fun ChannelDestination(cur: NavHostController, ds: AnimatedContentScope, e: NavBackStackEntry) {
    // A missing argument becomes an empty string, so ChannelHost never receives null.
    val t = e.arguments?.getString("title").orEmpty()
    val q = e.arguments?.getString("query").orEmpty()
    ChannelHost(
        title = t,
        rawQuery = q,
        onBack = { channelAction1(cur) },
        onOpenDetail = { tp, code -> channelActionWithArgs(cur, tp, code) },
        onOpenInline = { channelAction2(cur) },
        onOpenTask = { channelAction3(cur) },
    )
}
