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
import com.lorvero.lorvero.ui.tabs.MainTabs

// Home and channel destinations of the navigation graph, plus their argument builders.
private val ROUTE_SEARCH = "search"

private val ROUTE_GAMES = "games"

private val ROUTE_LEARN = "learn"

private val ROUTE_INTERPRETER = "interpreter"

private val ROUTE_FOREX = "forex"

private val ROUTE_MORE = "more"

private val ROUTE_INVITE = "invite"

/** Home destination — main tabs plus the invite promo dialog and invite bind prompt. */
@Composable
private fun HomeDestination(cur: NavHostController, showLogin: MutableState<Boolean>, ds: AnimatedContentScope, e: NavBackStackEntry) {
    val appCtx = LocalContext.current
    // Post-login invite promo.
    val promoShown = remember { mutableStateOf(false) }
    val authStateForPromo = Graph.auth.user.collectAsState()
    // Keyed on the user id, so the promo check reruns whenever the signed-in user changes,
    // including on sign-out.
    LaunchedEffect(authStateForPromo.value?.id) {
        appRootUserEffect(appCtx, authStateForPromo, promoShown)
    }
    if (promoShown.value) {
        com.lorvero.lorvero.ui.invite.InvitePromoDialog(
            onClaim = {
                com.lorvero.lorvero.ui.invite.InvitePromo.markActed(appCtx)
                promoShown.value = false
                cur.navigate(ROUTE_INVITE)
            },
            onDismiss = { promoShown.value = false },
        )
    }
    // "Enter invite code" prompt, dismissible.
    val showBindSheet = remember { mutableStateOf(false) }
    // Shares the user-id key with the promo effect above and also receives promoShown, so both
    // prompts are decided on the same auth change.
    LaunchedEffect(authStateForPromo.value?.id) {
        appRootPromoEffect(appCtx, authStateForPromo, promoShown, showBindSheet)
    }
    if (showBindSheet.value) {
        com.lorvero.lorvero.ui.invite.InviteBindPromptSheet(onDismiss = { showBindSheet.value = false })
    }

    // Any failure to start the view intent, such as no app handling the URL, is swallowed; the
    // trailing Unit keeps the lambda's type as (String) -> Unit.
    val openUrl = { url: String ->
        runCatching { appCtx.startActivity(android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(url))) }
        Unit
    }
    val onInline = { r: com.lorvero.lorvero.ui.home.HomeRoute ->
        when (r) {
            is com.lorvero.lorvero.ui.home.HomeRoute.Url -> openUrl(r.url)
            // Native entries with a known `key=` query navigate to their own screens.
            is com.lorvero.lorvero.ui.home.HomeRoute.Native -> when (r.query) {
                "key=more"       -> cur.navigate(ROUTE_MORE)
                "key=learn"      -> cur.navigate(ROUTE_LEARN)
                "key=forex"      -> cur.navigate(ROUTE_FOREX)
                "key=interpreter" -> cur.navigate(ROUTE_INTERPRETER)
                // 其它原生入口走频道页；title 与 query 编码后作为路由参数。
                else -> {
                    // Title and query are encoded so a "/" or "=" inside them cannot split the
                    // "channel/{title}/{query}" route; "key=a/b" becomes "key%3Da%2Fb", and a
                    // space becomes "+".
                    val t = java.net.URLEncoder.encode(r.title, "UTF-8")
                    val q = java.net.URLEncoder.encode(r.query, "UTF-8")
                    cur.navigate("channel/$t/$q")
                }
            }
        }
    }
    MainTabs(
        onOpenLogin = { setAppRootFlag(showLogin, true) },
        onOpenDetail = { type, code -> cur.navigate("detail/$type/$code") },
        onOpenUser = { mid -> cur.navigate("user/$mid") },
        onOpenSearch = { cur.navigate(ROUTE_SEARCH) },
        onOpenGames = { cur.navigate(ROUTE_GAMES) },
        onOpenChannels = { route -> cur.navigate(route) },
        onOpenInline = onInline,
    )
}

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
