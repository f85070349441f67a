/*
 * Builds the app's navigation graph by mapping each string route on the NavGraphBuilder to one
 * composable screen, and every onBack handler pops the shared NavHostController's back stack. Path
 * arguments are read from the back-stack entry's bundle with a fallback, so screens always receive
 * non-null strings. The MutableState<Mine?> is read during composition: some destinations draw
 * nothing while it is null, and others pass its bearer on as nullable. Admin status comes from
 * AdminGate each time a destination that needs it composes.
 */
package com.lorvero.lorvero

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.composable
import androidx.navigation.navArgument

/** Registers the navigation destinations of the app root on the NavHost graph builder. */
private fun appRootNavGraph(
    controller: NavHostController,
    state: MutableState<Mine?>,
    navHost: NavGraphBuilder
) {
    // A single isAdmin value is computed per composition and passed to both the watcher effect and
    // the bottom-bar shell, so the two always see the same flag.
    navHost.composable("main") { entry ->
        val ctx = LocalContext.current
        // The flag is read during composition, so it changes only when this destination
        // recomposes, not when the underlying admin status changes.
        val isAdmin = AdminGate.isAdmin(ctx)
        AdminWatcherEffect(ctx, isAdmin)
        MainWithBottomBar(nav = controller, isAdmin = isAdmin)
    }
    // Callers must URL-encode title and query before building the route. Navigation decodes the
    // path segments before they reach this destination. A missing argument becomes an empty string.
    navHost.composable(
        "channel/{title}/{query}",
        listOf(
            navArgument("title") { type = NavType.StringType },
            navArgument("query") { type = NavType.StringType }),
    ) { entry ->
        ChannelScreen(
            title = entry.arguments?.getString("title") ?: "",
            query = entry.arguments?.getString("query") ?: "",
            onBack = { controller.popBackStack() },
        )
    }
    // The "more" and "games" screens get the controller but no onBack, so any navigation they do,
    // including going back, goes through the controller itself.
    navHost.composable("more") { entry ->
        MoreScreen(nav = controller)
    }
    navHost.composable("photosearch") { entry ->
        PhotoSearchScreen(nav = controller,onBack = { controller.popBackStack() })
    }
    navHost.composable("search") { entry ->
        SearchScreen(nav = controller,onBack = { controller.popBackStack() })
    }
    navHost.composable("games") { entry ->
        GamesScreen(nav = controller)
    }
    // The dice game gets only a back callback and no controller, so it cannot move to other routes
    // on its own.
    navHost.composable("games/dice") { entry ->
        DiceGameScreen(onBack = { controller.popBackStack() })
    }
    // While state.value is null, this destination stays on the back stack with an empty body.
    // Because a MutableState read inside composition is observed, setting the value later
    // recomposes this destination and shows InviteScreen.
    navHost.composable("invite") {
        if (state.value != null) InviteScreen(onBack = { controller.popBackStack() })
    }
    navHost.composable("agent") { entry ->
        AIAgentScreen(nav = controller, onBack = { controller.popBackStack() })
    }
    navHost.composable("contrib") {
        // state.value is copied to a local because a mutable property cannot be smart-cast, and
        // the local keeps bearer non-null for the call.
        val m = state.value
        if (m != null) ContribScreen(bearer = m.bearer, onBack = { controller.popBackStack() })
    }
    navHost.composable("learn") { entry ->
        LearnScreen(nav = controller, onBack = { controller.popBackStack() })
    }
    navHost.composable("interpreter") { entry ->
        InterpreterScreen(nav = controller, onBack = { controller.popBackStack() })
    }
    navHost.composable("tchat") { entry ->
        TchatScreen(nav = controller, onBack = { controller.popBackStack() })
    }
    navHost.composable("interpreter/history") { entry ->
        InterpreterHistoryScreen(nav = controller, onBack = { controller.popBackStack() })
    }
    // Without a navArgument list, path arguments default to string type, so id is still read with
    // getString. A missing id becomes an empty string.
    navHost.composable("interpreter/session/{id}/{title}") { entry ->
        InterpreterDetailScreen(
            sessionId = entry.arguments?.getString("id") ?: "",
            onBack = { controller.popBackStack() },
        )
    }
    // The search and favorites screens below need a non-null bearer, so, like "contrib", they draw
    // nothing until state holds a value.
    navHost.composable("learn/search") {
        val m = state.value
        if (m != null) LearnSearchScreen(nav = controller, bearer = m.bearer, onBack = { controller.popBackStack() })
    }
    navHost.composable("learn/favorites") {
        val m = state.value
        if (m != null) LearnFavoritesScreen(nav = controller, bearer = m.bearer, onBack = { controller.popBackStack() })
    }
    navHost.composable(
        "learn/alphabet/{unitId}",
        listOf(navArgument("unitId") { type = NavType.StringType }),
    ) { entry ->
        val m = state.value
        // Besides the bearer, the alphabet lesson gets the Supabase URL and anon key from
        // BuildConfig, which holds values fixed at build time rather than read from state.
        if (m != null) AlphabetLessonScreen(
            unitId = entry.arguments?.getString("unitId") ?: "",
            nav = controller, bearer = m.bearer,
            supabaseUrl = BuildConfig.SUPABASE_URL, supabaseKey = BuildConfig.SUPABASE_ANON_KEY,
            onBack = { controller.popBackStack() },
        )
    }
    navHost.composable("learn/phonicschart") {
        val m = state.value
        if (m != null) PhonicsChartScreen(bearer = m.bearer, onBack = { controller.popBackStack() })
    }
    navHost.composable(
        "learn/numberschart/{courseId}",
        listOf(navArgument("courseId") { type = NavType.StringType }),
    ) { entry ->
        val m = state.value
        // Here the fallback is "english_junior" rather than an empty string. Because courseId is a
        // required path segment, that default applies only if the bundle lacks the key. The words
        // and scene charts below use the same fallback.
        if (m != null) NumbersChartScreen(
            courseId = entry.arguments?.getString("courseId") ?: "english_junior",
            bearer = m.bearer, onBack = { controller.popBackStack() },
        )
    }
    navHost.composable(
        "learn/wordschart/{courseId}",
        listOf(navArgument("courseId") { type = NavType.StringType }),
    ) { entry ->
        val m = state.value
        if (m != null) WordLibraryScreen(
            courseId = entry.arguments?.getString("courseId") ?: "english_junior",
            bearer = m.bearer, nav = controller, onBack = { controller.popBackStack() },
        )
    }
    navHost.composable(
        "learn/scenechart/{courseId}",
        listOf(navArgument("courseId") { type = NavType.StringType }),
    ) { entry ->
        val m = state.value
        if (m != null) SceneLibraryScreen(
            courseId = entry.arguments?.getString("courseId") ?: "english_junior",
            bearer = m.bearer, nav = controller, onBack = { controller.popBackStack() },
        )
    }
    // The strictness, survey and defect-log screens read neither state nor the controller, so they
    // render even when state is null.
    navHost.composable("learn/strictness") {
        StrictnessSettingsScreen(onBack = { controller.popBackStack() })
    }
    navHost.composable("learn/survey") {
        SurveyScreen(onBack = { controller.popBackStack() })
    }
    navHost.composable("learn/defects") {
        DefectLogScreen(onBack = { controller.popBackStack() })
    }
    // "forex" is registered the same way: no argument, no state check and only a back callback.
    navHost.composable("forex") {
        ForexScreen(onBack = { controller.popBackStack() })
    }
    // Only the title is expected to be URL-encoded; Navigation decodes it. id and kind are passed as
    // raw path segments, so they must not need encoding.
    navHost.composable(
        "learn/course/{id}/{kind}/{title}",
        listOf(navArgument("id") { type = NavType.StringType }, navArgument("kind") { type = NavType.StringType }, navArgument("title") { type = NavType.StringType }),
    ) { entry ->
        LearnCourseScreen(
            courseId = entry.arguments?.getString("id") ?: "",
            kind = entry.arguments?.getString("kind") ?: "",
            title = entry.arguments?.getString("title") ?: "",
            nav = controller, onBack = { controller.popBackStack() },
        )
    }
    // Example: route "learn/realtime/english_junior/all" gives courseId "english_junior" and
    // groupKey "all", which match the fallbacks used when a key is absent.
    navHost.composable(
        "learn/realtime/{courseId}/{groupKey}",
        listOf(
            navArgument("courseId") { type = NavType.StringType },
            navArgument("groupKey") { type = NavType.StringType },
        ),
    ) { entry ->
        LearnRealtimeScreen(
            courseId = entry.arguments?.getString("courseId") ?: "english_junior",
            groupKey = entry.arguments?.getString("groupKey") ?: "all",
            nav = controller, onBack = { controller.popBackStack() },
        )
    }
    // unitId and kind fall back to empty strings, so LearnLessonScreen must handle blank values
    // itself.
    navHost.composable(
        "learn/lesson/{unitId}/{kind}",
        listOf(navArgument("unitId") { type = NavType.StringType }, navArgument("kind") { type = NavType.StringType }),
    ) { entry ->
        LearnLessonScreen(
            unitId = entry.arguments?.getString("unitId") ?: "",
            kind = entry.arguments?.getString("kind") ?: "",
            onBack = { controller.popBackStack() },
        )
    }
    // 「我的」系列
    navHost.composable("myposts") {
        // Each of the routes below wraps its screen in LeviThemed with LeviGradientBg. The news
        // search, news article and detail routes are not wrapped.
        LeviThemed(LeviGradientBg) { MyPostsScreen(nav = controller, onBack = { controller.popBackStack() }) }
    }
    navHost.composable("myfavorites") {
        LeviThemed(LeviGradientBg) { MyFavoritesScreen(nav = controller, onBack = { controller.popBackStack() }) }
    }
    navHost.composable("mycomments") {
        LeviThemed(LeviGradientBg) { MyCommentsScreen(nav = controller, onBack = { controller.popBackStack() }) }
    }
    navHost.composable("viewhistory") {
        LeviThemed(LeviGradientBg) { ViewHistoryScreen(nav = controller, onBack = { controller.popBackStack() }) }
    }
    // PublishScreen gets no controller, so its only way out is the back callback.
    navHost.composable("publish") {
        LeviThemed(LeviGradientBg) { PublishScreen(onBack = { controller.popBackStack() }) }
    }
    navHost.composable("merchant") { entry ->
        LeviThemed(LeviGradientBg) { MerchantCenterScreen(nav = controller, onBack = { controller.popBackStack() }) }
    }
    navHost.composable("menu") { entry ->
        LeviThemed(LeviGradientBg) { WebMenuScreen(nav = controller, onBack = { controller.popBackStack() }) }
    }
    navHost.composable("growth") { entry ->
        LeviThemed(LeviGradientBg) { GrowthCenterScreen(nav = controller, onBack = { controller.popBackStack() }) }
    }
    navHost.composable("blocked") { entry ->
        LeviThemed(LeviGradientBg) { BlockedUsersScreen(nav = controller, onBack = { controller.popBackStack() }) }
    }
    navHost.composable("security") { entry ->
        LeviThemed(LeviGradientBg) { SecurityScreen(nav = controller, onBack = { controller.popBackStack() }) }
    }
    navHost.composable("settings") { entry ->
        LeviThemed(LeviGradientBg) { SettingsScreen(nav = controller, onBack = { controller.popBackStack() }) }
    }
    // 全部新闻
    navHost.composable("news") {
        // Unlike the gated routes, news renders even when state is null, passing bearer as null
        // through m?.bearer.
        val m = state.value
        // AdminGate is queried inside the themed content lambda with LocalContext.current, so the
        // check runs in that lambda's composition.
        LeviThemed(LeviGradientBg) { NewsScreen(nav = controller, isAdmin = AdminGate.isAdmin(LocalContext.current), bearer = m?.bearer, onBack = { controller.popBackStack() }) }
    }
    // 新闻搜索
    navHost.composable("news_search") {
        // News search reads no state and no admin flag, and it is rendered outside LeviThemed.
        LeviNewsSearchScreen(nav = controller, onBack = { controller.popBackStack() })
    }
    // 热门资讯 / 平台意见反馈
    navHost.composable("news_tips") {
        // Only the tips list gets the admin flag, not the tip form below.
        LeviThemed(LeviGradientBg) { NewsTipsScreen(nav = controller, isAdmin = AdminGate.isAdmin(LocalContext.current), onBack = { controller.popBackStack() }) }
    }
    navHost.composable("news_tip_form") {
        LeviThemed(LeviGradientBg) { NewsTipFormScreen(nav = controller, onBack = { controller.popBackStack() }) }
    }
    navHost.composable(
        "news_article/{id}",
        listOf(navArgument("id") { type = NavType.StringType }),
    ) { entry ->
        val m = state.value
        // An empty id is passed on if the argument is missing. The bearer may be null because this
        // route does not wait for state.
        NewsArticleScreen(nav = controller, isAdmin = AdminGate.isAdmin(LocalContext.current), bearer = m?.bearer, articleId = entry.arguments?.getString("id") ?: "", onBack = { controller.popBackStack() })
    }
    navHost.composable(
        "user/{id}",
        listOf(navArgument("id") { type = NavType.StringType }),
    ) { entry ->
        val m = state.value
        // When state is null, both bearer and selfUserId are null, so the profile screen receives
        // no self id to compare with the viewed userId.
        LeviThemed(LeviGradientBg) { LeviUserProfileScreen(nav = controller, bearer = m?.bearer, selfUserId = m?.userId, userId = entry.arguments?.getString("id") ?: "", onBack = { controller.popBackStack() }) }
    }
    // 我的关注/粉丝
    navHost.composable(
        "follow/{userId}/{self}/{type}",
        listOf(navArgument("userId") { type = NavType.StringType }, navArgument("self") { type = NavType.StringType }, navArgument("type") { type = NavType.StringType }),
    ) { entry ->
        LeviThemed(LeviGradientBg) { LeviFollowListScreen(nav = controller, userId = entry.arguments?.getString("userId") ?: "", self = entry.arguments?.getString("self") == "1", type = entry.arguments?.getString("type") ?: "followers", onBack = { controller.popBackStack() }) }
    }
    // Example: route "detail/a/7" yields type "a" and id "7". Either value falls back to an empty
    // string if absent. The screen is not wrapped in LeviThemed.
    navHost.composable(
        "detail/{type}/{id}",
        listOf(navArgument("type") { type = NavType.StringType }, navArgument("id") { type = NavType.StringType }),
    ) { entry ->
        val m = state.value
        // Admin status, the nullable bearer and both path arguments are resolved here during
        // composition before being handed to the detail screen.
        LeviHomeDetailScreen(nav = controller, isAdmin = AdminGate.isAdmin(LocalContext.current), bearer = m?.bearer, type = entry.arguments?.getString("type") ?: "", id = entry.arguments?.getString("id") ?: "", onBack = { controller.popBackStack() })
    }
}
