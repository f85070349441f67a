/*
 * Hosts the app's single activity and its Compose navigation graph. MainActivity moves incoming
 * push and share intents into PushRouteStore and ShareRouteStore, tracks foreground time for the
 * invite prompt, then sets AppRoot as content. AppRoot shows the update dialog and routes pending
 * pushes and shares once a user is signed in. It also swaps the whole NavHost for LoginScreen
 * while the shared login flag is true. buildNavGraph registers every destination, and each wrapper
 * reads its route arguments and gives the screen callbacks that navigate by route string or pop,
 * so route patterns and the strings built for them must stay in step.
 */
package com.lorvero.lorvero

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.lorvero.lorvero.ui.circle.FollowListScreen
import com.lorvero.lorvero.ui.circle.UserProfileScreen
import androidx.navigation.compose.rememberNavController
import com.lorvero.lorvero.core.AppSessionTracker
import com.lorvero.lorvero.core.AppUpdateStore
import com.lorvero.lorvero.core.AuthUser
import com.lorvero.lorvero.core.PushRouteStore
import com.lorvero.lorvero.core.ShareRouteStore
import com.lorvero.lorvero.ui.auth.LoginScreen
import androidx.navigation.NavArgumentBuilder
import com.lorvero.lorvero.ui.channel.MoreDirectoryScreen
import com.lorvero.lorvero.ui.channel.ChannelHost
import com.lorvero.lorvero.ui.common.NotifyPromptHost
import com.lorvero.lorvero.ui.publish.PublishSceneScreen
import com.lorvero.lorvero.ui.news.NewsSearchScreen
import com.lorvero.lorvero.ui.news.NewsSingleScreen
import com.lorvero.lorvero.ui.news.NewsTipFormScreen
import com.lorvero.lorvero.ui.news.NewsTipScreen
import com.lorvero.lorvero.ui.invite.InviteScreen
import com.lorvero.lorvero.ui.games.GamesHubScreen
import com.lorvero.lorvero.ui.forex.ForexScreen
import com.lorvero.lorvero.ui.games.DiceCupScreen
import com.lorvero.lorvero.ui.contrib.ContribWallScreen
import com.lorvero.lorvero.ui.agent.AgentDashboardScreen
import com.lorvero.lorvero.ui.invite.InviteBindPrompt
import com.lorvero.lorvero.ui.search.SearchScreen
import com.lorvero.lorvero.ui.tabs.MainTabs
import com.lorvero.lorvero.ui.detail.DetailScreen
import com.lorvero.lorvero.ui.shop.ShopProductDetailScreen
import com.lorvero.lorvero.ui.theme.LorveroTheme
import java.io.File
import com.lorvero.lorvero.ui.interpreter.InterpreterHistoryDetailScreen
import com.lorvero.lorvero.ui.interpreter.InterpreterHistoryScreen
import com.lorvero.lorvero.ui.interpreter.InterpreterScreen
import com.lorvero.lorvero.ui.interpreter.TChatScreen
import kotlinx.coroutines.CoroutineScope
import com.lorvero.lorvero.ui.learn.LearnAlphabetScreen
import com.lorvero.lorvero.ui.learn.LearnCourseScreen
import com.lorvero.lorvero.ui.learn.LearnDefectsScreen
import com.lorvero.lorvero.ui.learn.LearnFavoritesScreen
import com.lorvero.lorvero.ui.learn.LearnHomeScreen
import com.lorvero.lorvero.ui.learn.LearnLessonScreen
import com.lorvero.lorvero.ui.learn.LearnNumbersChartScreen
import com.lorvero.lorvero.ui.learn.LearnPhonicsChartScreen
import com.lorvero.lorvero.ui.learn.LearnRealtimeScreen
import com.lorvero.lorvero.ui.learn.LearnSceneChartScreen
import com.lorvero.lorvero.ui.learn.LearnSearchScreen
import com.lorvero.lorvero.ui.learn.LearnStrictnessScreen
import com.lorvero.lorvero.ui.learn.LearnSurveyScreen
import com.lorvero.lorvero.ui.learn.LearnWordsChartScreen

/**
 * Keeps no UI state of its own. Intent extras are moved into the route stores and removed from the
 * Intent, and onResume/onPause bracket each foreground stretch for AppSessionTracker and
 * InviteBindPrompt.
 */
class MainActivity : ComponentActivity() {
    /**
     * Wall-clock start of the current foreground stretch in milliseconds; 0 means no stretch is
     * open, so onPause adds nothing.
     */
    private var foregroundSince: Long = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Both stores are filled before setContent, so AppRoot's collectors find a pending push or
        // share as soon as they start.
        consumePushIntent(intent)
        consumeShareIntent(intent)
        // Called on every onCreate, including one after the activity is recreated.
        InviteBindPrompt.bumpLaunch(this)
        setContent { LorveroTheme { AppRoot() } }
    }

    override fun onResume() {
        super.onResume()
        AppSessionTracker.begin(this)
        // Overwrites any earlier start, so only the latest resume counts toward the stretch.
        foregroundSince = System.currentTimeMillis()
    }

    override fun onPause() {
        super.onPause()
        AppSessionTracker.end()
        // Skips a pause with no recorded start. The reset below keeps one stretch from being added
        // twice.
        if (foregroundSince > 0) {
            // Whole seconds, rounded down by integer division: a resume at 10,000 ms and a pause
            // at 75,900 ms add 65.
            val s = ((System.currentTimeMillis() - foregroundSince) / 1000L).toInt()
            InviteBindPrompt.addSeconds(this, s)
            foregroundSince = 0L
        }
    }

    /**
     * While the activity is already running, a new push or share arrives here instead of onCreate.
     * It goes through the same two stores, and AppRoot's running collectors pick it up.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        consumePushIntent(intent)
        consumeShareIntent(intent)
    }

    /* 处理 ACTION_SEND + Intent.EXTRA_STREAM 传入的 content:// URI: 把内容复制到
     * cacheDir 下的临时文件, 再把绝对路径交给 ShareRouteStore. */
    private fun consumeShareIntent(intent: Intent?) {
        // Only ACTION_SEND with an EXTRA_STREAM Uri is handled; any other intent returns at once.
        val action = intent?.action ?: return
        if (action != Intent.ACTION_SEND) return
        val uri: Uri? = intent.getParcelableExtra(Intent.EXTRA_STREAM)
        if (uri == null) return
        // The stream is removed before copying, so a later call with this same Intent object finds
        // no Uri and copies nothing again.
        intent.removeExtra(Intent.EXTRA_STREAM)
        // 流: content:// URI → cacheDir/<文件名或按 mime 推出的名字>
        runCatching {
            val cr = contentResolver
            // The resolver's type wins over the Intent's declared type. With neither, the mime is
            // blank and the extension below falls to "bin".
            val mime: String = cr.getType(uri) ?: intent.type ?: ""
            // 优先原始文件名, 没有就按 mime 推
            var name = ""
            // Takes the first row's DISPLAY_NAME when that column exists; a null cell keeps the
            // empty name.
            cr.query(uri, null, null, null, null)?.use { c ->
                val idx = c.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)
                if (idx >= 0 && c.moveToFirst()) name = c.getString(idx) ?: name
            }
            // 只保留文件名本身, 去掉其中的目录部分
            name = File(name.replace('\\', '/')).name
            if (name.isEmpty()) {
                // The ogg checks come before the generic audio case. Examples: "audio/ogg" gives
                // "shared.opus", "audio/mpeg" gives "shared.mpeg", "image/jpeg" gives
                // "shared.jpg", "image/png" gives "shared.png", and an unknown type gives
                // "shared.bin".
                val ext = when {
                    mime.startsWith("audio/ogg") || mime == "application/ogg" -> "opus"
                    mime.startsWith("audio/") -> mime.removePrefix("audio/")
                    mime == "image/jpeg" -> "jpg"
                    mime.startsWith("image/") -> mime.removePrefix("image/")
                    mime == "application/pdf" -> "pdf"
                    mime == "text/plain" -> "txt"
                    mime.contains("wordprocessingml") -> "docx"
                    else -> "bin"
                }
                name = "shared.$ext"
            }
            // The fixed prefix names every imported file. A second share with the same name writes
            // over the earlier copy.
            val dst = File(cacheDir, "tchat-share-$name")
            // Returns without copying unless the canonical target path lies under cacheDir.
            if (!dst.canonicalPath.startsWith(cacheDir.canonicalPath + File.separator)) return
            // A null stream from the resolver returns before any file is opened, so no route is
            // set.
            cr.openInputStream(uri)?.use { input ->
                dst.outputStream().use { output -> input.copyTo(output) }
            } ?: return
            // Reached only after the copy has finished. The absolute path is what the share_upload
            // destination later hands on to the translation chat.
            ShareRouteStore.set(dst.absolutePath)
        }
    }

    /**
     * The article id is stored before the type. AppRoot's collector reacts to the type and, for
     * "news_article", reads the id through pushRouteForType, so the id has to be there already.
     * Each extra is removed once read, so handling the same Intent again does nothing.
     */
    private fun consumePushIntent(intent: Intent?) {
        if (intent == null) return
        // 从推送 extra 中取出 article_id 和类型交给 PushRouteStore, 取完即移除
        if (intent.hasExtra("push_type")) {
            // A missing or non-numeric push_article_id becomes 0, which pushRouteForType treats as
            // no article and answers with the news list.
            val article = intent.getStringExtra("push_article_id")?.toIntOrNull() ?: 0
            PushRouteStore.setArticleId(article)
            intent.removeExtra("push_article_id")
            PushRouteStore.set(intent.getStringExtra("push_type"))
            intent.removeExtra("push_type")
        }
    }
}

/**
 * With a Soft gate, back, tapping outside and 稍后再说 all call dismissSoft. A Force gate gives no way
 * to dismiss, and any other gate draws nothing. 去更新 only opens the url, so either dialog stays up
 * until the gate itself changes.
 */
@Composable
private fun UpdateGateDialog(
    gate: AppUpdateStore.Gate,
    context: Context,
) {
    // A failure to start a viewer, such as no app for the url, is swallowed and the dialog stays.
    fun openUrl(url: String) {
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (_: Throwable) {
            // 没有浏览器就算了
        }
    }
    when (gate) {
        is AppUpdateStore.Gate.Soft -> {
            AlertDialog(
                onDismissRequest = { AppUpdateStore.dismissSoft() },
                title = { Text("发现新版本") },
                text = { Text(gate.message.ifEmpty { "新版本已发布，建议更新" }) },
                confirmButton = {
                    TextButton(onClick = { openUrl(gate.url) }) { Text("去更新") }
                },
                dismissButton = {
                    TextButton(onClick = { AppUpdateStore.dismissSoft() }) { Text("稍后再说") }
                },
            )
        }
        is AppUpdateStore.Gate.Force -> {
            AlertDialog(
                // 强更：吞掉所有关闭尝试——back/点外面都不让走开
                onDismissRequest = { },
                title = { Text("版本过旧") },
                text = { Text(gate.message.ifEmpty { "当前版本过旧，请更新后继续使用" }) },
                confirmButton = {
                    TextButton(onClick = { openUrl(gate.url) }) { Text("去更新") }
                },
            )
        }
        else -> Unit
    }
}

/**
 * Order matters here. The update check, the login state, the NavHostController and both route
 * collectors are set up above the early return for the login screen. They therefore survive while
 * LoginScreen replaces the NavHost, and the back stack is intact when it closes.
 */
@Composable
private fun AppRoot() {
    val context = LocalContext.current
    val updateGate by AppUpdateStore.gate.collectAsState()

    // Keyed on Unit, so the update check runs once while AppRoot stays in composition, not on each
    // recomposition.
    LaunchedEffect(Unit) {
        AppUpdateStore.check(
            context = context.applicationContext,
            api = Graph.api,
        )
    }

    // Drawn before the login branch, so the update dialog also appears over LoginScreen.
    UpdateGateDialog(
        gate = updateGate,
        context = context,
    )
    // The login flag: the destinations take the state itself, AppRoot reads it as loginVisible.
    val loginFlag = remember { mutableStateOf(false) }
    // Reads and writes go through loginFlag's state. When a destination sets loginFlag.value =
    // true, this composable switches to LoginScreen on its next recomposition.
    var loginVisible by loginFlag
    // Set by the login screen's merchant button. The effect after the early return acts on it once
    // the NavHost is back.
    var merchantPendingAfterLogin by remember { mutableStateOf(false) }
    val navController = rememberNavController()
    // A share or push that arrived while logged out waits in its store; keyed on the signed-in
    // user, the collectors below run again after login and route it then.
    val signedInId = Graph.auth.user.collectAsState().value?.id

    LaunchedEffect(signedInId) {
        ShareRouteStore.pendingFile.collect { file ->
            if (file == null) return@collect
            if (!Graph.auth.isLoggedIn) {
                loginVisible = true
                return@collect
            }
            // An open share_upload is popped first, so the new file gets a fresh entry instead of
            // a second one stacked on top.
            if (navController.currentDestination?.route == "share_upload") {
                navController.popBackStack()
            }
            navController.navigate("share_upload")
        }
    }

    LaunchedEffect(signedInId) {
        PushRouteStore.pendingType.collect { type ->
            if (type == null) return@collect
            if (!Graph.auth.isLoggedIn) {
                loginVisible = true
                return@collect
            }
            // Example: type "news_article" with stored id 42 gives "news_article/42", and with id
            // 0 gives "news". "merchant_approved" gives "merchant", and anything else gives
            // "main".
            val route = pushRouteForType(type)
            // Other types belong to the one Home: back to it, where MainTabs' PushRouteCollector
            // consumes them (a chat push selects 消息).
            if (route == "main") { navController.popBackStack("main", false); return@collect }
            PushRouteStore.consume()
            navController.navigate(route)
        }
    }

    // Returning here takes the NavHost and NotifyPromptHost out of composition until onDone or the
    // merchant button clears the flag.
    if (loginVisible) {
        LoginScreen(
            onDone = { loginVisible = false },
            onOpenMerchantApply = {
                merchantPendingAfterLogin = true
                loginVisible = false
            },
        )
        return
    }

    // Once logged in, continue to the merchant screen.
    LaunchedEffect(merchantPendingAfterLogin) {
        // After the login screen's merchant button, this effect runs once AppRoot composes past
        // the early return again. It clears the flag first, so a later recomposition does not open
        // "merchant" a second time.
        if (merchantPendingAfterLogin) {
            merchantPendingAfterLogin = false
            navController.navigate("merchant")
        }
    }

    // The start destination "main" is the home tabs. popBackStack("main", false) elsewhere returns
    // to this entry.
    NavHost(
        navController = navController,
        startDestination = "main",
    ) {
        buildNavGraph(navController, loginFlag, this)
    }
    // The notification prompt: once each on the first start, the second visit and after login.
    NotifyPromptHost(loggedIn = signedInId != null)
}

/**
 * Holds ready-made composable lambdas: the themed root tree, plus texts and a button carrying the
 * update dialog's labels.
 */
@Suppress("unused")
object ComposableSingletonsMainActivityKt {
    /**
     * AppRoot alone, without LorveroTheme; lambda113500727 wraps it in the theme.
     */
    val lambda457250177: @Composable () -> Unit = {
        AppRoot()
    }

    /**
     * Wraps AppRoot in LorveroTheme, the same tree that MainActivity.onCreate sets as its content.
     */
    val lambda113500727: @Composable () -> Unit = {
        LorveroTheme(lambda457250177)
    }

    val lambda1780120023: @Composable RowScope.() -> Unit = {
        Text("去更新")
    }

    val lambda295283143: @Composable () -> Unit = {
        Text("发现新版本")
    }

    val lambda1599070256: @Composable () -> Unit = {
        Text("需要更新")
    }

    val lambdaNeg1715699410: @Composable RowScope.() -> Unit = {
        Text("去更新")
    }

    val lambdaNeg1244343060: @Composable RowScope.() -> Unit = {
        Text("稍后再说")
    }

    /**
     * A 稍后再说 button that calls dismissSoft, built on the text lambda above.
     */
    val lambdaNeg176073207: @Composable () -> Unit = {
        TextButton(onClick = { AppUpdateStore.dismissSoft() }, content = lambdaNeg1244343060)
    }
}

// Home destination of the navigation graph.
private val ROUTE_SEARCH = "search"

/**
 * Route strings shared by HomeDestination and the graph. buildNavGraph registers "games", "learn",
 * "more", "invite" and "search" with literals, so each literal and its constant must stay equal.
 */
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
    // Both effects here are keyed on the signed-in user's id, so they restart at each login,
    // logout or account switch. Both receive the same promoShown state.
    LaunchedEffect(authStateForPromo.value?.id) {
        appRootUserEffect(appCtx, authStateForPromo, promoShown)
    }
    // The promo dialog shows while promoShown is true. Claiming marks the promo as acted on and
    // closes the dialog before opening the invite page.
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
    // Gets promoShown as well as its own showBindSheet, so the bind prompt job and the promo job
    // work on the same flag.
    LaunchedEffect(authStateForPromo.value?.id) {
        appRootPromoEffect(appCtx, authStateForPromo, promoShown, showBindSheet)
    }
    if (showBindSheet.value) {
        com.lorvero.lorvero.ui.invite.InviteBindPromptSheet(onDismiss = { showBindSheet.value = false })
    }

    // A failure to open the url is swallowed. The trailing Unit makes the lambda's type (String)
    // -> Unit.
    val openUrl = { url: String ->
        runCatching { appCtx.startActivity(android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(url))) }
        Unit
    }
    // Native entries match on the whole query string: "key=more" opens the directory, while
    // "key=more&x=1" falls through to the channel route.
    val onInline = { r: com.lorvero.lorvero.ui.home.HomeRoute ->
        when (r) {
            is com.lorvero.lorvero.ui.home.HomeRoute.Url -> openUrl(r.url)
            // Native entries with a known `key=` query navigate to their own screens.
            is com.lorvero.lorvero.ui.home.HomeRoute.Native -> when (r.query) {
                "key=more"       -> cur.navigate(ROUTE_MORE)
                "key=learn"      -> cur.navigate(ROUTE_LEARN)
                "key=forex"      -> cur.navigate(ROUTE_FOREX)
                "key=interpreter" -> cur.navigate(ROUTE_INTERPRETER)
                "key=news"       -> cur.navigate("news")
                // 其它原生入口走频道页；title 与 query 编码后作为路由参数。
                else -> {
                    // Title and query are encoded so a "/" or "=" inside them cannot split the
                    // "channel/{title}/{query}" route; "key=a/b" becomes "key%3Da%2Fb", and a
                    // space becomes "%20".
                    val t = Uri.encode(r.title)
                    val q = Uri.encode(r.query)
                    cur.navigate("channel/$t/$q")
                }
            }
        }
    }
    // onOpenLogin raises the same flag AppRoot reads, so LoginScreen replaces the NavHost.
    // onOpenChannels navigates whatever route string MainTabs supplies.
    MainTabs(
        onOpenLogin = { setFlag(showLogin, true) },
        onOpenDetail = { type, code -> cur.navigate("detail/$type/$code") },
        onOpenUser = { mid -> cur.navigate("user/$mid") },
        onOpenSearch = { cur.navigate(ROUTE_SEARCH) },
        onOpenGames = { cur.navigate(ROUTE_GAMES) },
        onOpenChannels = { route -> cur.navigate(route) },
        onOpenInline = onInline,
    )
}

/** The app's routes, one line per destination. */
fun buildNavGraph(nav: NavHostController, loginFlag: MutableState<Boolean>, graph: NavGraphBuilder) {
    // The route patterns below must match the strings built by the navigate calls in this file.
    // Arguments given no type are read as strings.
    graph.composable("main") { e -> HomeDestination(nav, loginFlag, this, e) }
    graph.composable("share_upload") { ShareUploadDestination(nav, loginFlag) }
    graph.composable("news") { e -> NewsDestination(nav, loginFlag, e) }
    graph.composable("news_search") { e -> NewsSearchRoute(nav, this, e) }
    graph.composable("news_tips") { e -> NewsTipRoute(nav, loginFlag, this, e) }
    graph.composable("news_tip_form") { e -> NewsTipFormRoute(nav, this, e) }
    // Only "id" is typed, as IntType, and NewsSingleRoute reads it with getInt.
    graph.composable("news_article/{id}", listOf(navArgument("id") { intArgument(this) })) { e -> NewsSingleRoute(nav, loginFlag, this, e) }
    graph.composable("publish") { e -> publishSceneDestination(nav, e) }
    graph.moreDirectoryDestination(nav)
    // Both arguments are plain strings, filled with Uri.encode'd values by HomeDestination and by
    // the directory's onOpenChannel.
    graph.composable("channel/{title}/{query}", listOf(navArgument("title") { titleArgument() }, navArgument("query") { queryArgument() })) { e -> ChannelDestination(nav, this, e) }
    graph.gamesHubDestination(nav)
    graph.diceCupDestination(nav)
    graph.inviteDestination(nav, loginFlag)
    graph.agentDestination(nav)
    graph.composable("contrib") { ContribWallDestination(nav, loginFlag) }
    graph.composable(ROUTE_FOREX) { forexContent(nav, this, it) }
    graph.composable("menu") { MenuPageDestination(nav, it) }
    graph.composable("settings") { SettingsDestination(nav, it) }
    graph.composable("security") { AccountSecurityDestination(nav, it) }
    graph.composable("blocked") { BlockedListDestination(nav, it) }
    graph.composable("growth") { GrowthDestination(nav, it) }
    graph.composable("myposts") { myPostsDestination(nav, it) }
    graph.composable("myfavorites") { myFavoritesDestination(nav, it) }
    graph.composable("mycomments") { myCommentsDestination(nav, it) }
    graph.composable("viewhistory") { viewHistoryDestination(nav, it) }
    graph.searchDestination(nav)
    graph.searchPanelDestination(nav)
    graph.composable(ROUTE_INTERPRETER) { InterpreterDestination(nav) }
    graph.composable("interpreter/history") { InterpreterHistoryDestination(nav) }
    // Both segments are strings; interpreterDetailRoute parses the id itself with toIntOrNull.
    graph.composable("interpreter/session/{id}/{title}", listOf(navArgument("id") { stringArgument(this) }, navArgument("title") { stringArgument(this) })) { e -> interpreterDetailRoute(nav, this, e) }
    graph.composable("tchat") { TChatDestination(nav) }
    graph.composable("merchant") { e -> MerchantEntryDestination(nav, e) }
    // type stays a string and id is an int. Every detail link in this file builds
    // "detail/<type>/<int>".
    graph.composable("detail/{type}/{id}", listOf(navArgument("type") { stringArgument(this) }, navArgument("id") { intArgument(this) })) { e -> detailRoute(nav, loginFlag, this, e) }
    graph.composable("learn") { LearnHomeDestination(nav) }
    // Only id is typed. kind and title are read as strings, and title arrives encoded by
    // LearnHomeDestination.
    graph.composable("learn/course/{id}/{kind}/{title}", arguments = listOf(navArgument("id") { intArgument(this) })) { e -> courseContent(nav, this, e) }
    graph.composable("learn/lesson/{unitId}/{kind}", arguments = listOf(navArgument("unitId") { intArgument(this) })) { e -> learnLessonDestination(nav, e) }
    graph.composable("learn/search") { e -> learnSearchRoute(nav, loginFlag, this, e) }
    graph.composable("learn/favorites") { e -> learnFavoritesRoute(nav, loginFlag, this, e) }
    graph.composable("learn/strictness") { e -> strictnessContent(nav, this, e) }
    graph.composable("learn/survey") { e -> surveyContent(nav, this, e) }
    graph.composable("learn/defects") { e -> defectsContent(nav, this, e) }
    graph.composable("learn/alphabet/{unitId}", arguments = listOf(navArgument("unitId") { intArgument(this) })) { e -> learnAlphabetRoute(nav, loginFlag, this, e) }
    graph.composable("learn/phonicschart") { e -> learnPhonicsRoute(nav, loginFlag, this, e) }
    graph.composable("learn/numberschart/{courseId}", arguments = listOf(navArgument("courseId") { intArgument(this) })) { e -> learnNumbersRoute(nav, loginFlag, this, e) }
    graph.composable("learn/wordschart/{courseId}", arguments = listOf(navArgument("courseId") { intArgument(this) })) { e -> learnWordsRoute(nav, loginFlag, this, e) }
    graph.composable("learn/scenechart/{courseId}", arguments = listOf(navArgument("courseId") { intArgument(this) })) { e -> chartSceneContent(nav, loginFlag, this, e) }
    // int() and str() set the same types as intArgument and stringArgument.
    graph.composable("user/{id}", listOf(navArgument("id") { int() })) { e -> UserProfileRoute(nav, loginFlag, this, e) }
    // self is BoolType. UserProfileRoute fills it from a Boolean, which prints as "true" or
    // "false".
    graph.composable("follow/{userId}/{self}/{type}", listOf(navArgument("userId") { int() }, navArgument("self") { type = NavType.BoolType }, navArgument("type") { str() })) { e -> followListRoute(nav, this, e) }
    // Only courseId is typed; groupKey comes from navigateToRealtime's encoded segment.
    graph.composable("learn/realtime/{courseId}/{groupKey}", arguments = listOf(navArgument("courseId") { intArgument(this) })) { e -> learnRealtimeDestination(nav, e) }
}

/**
 * The route a tapped push opens: an article (or the news list without an id), the merchant page
 * after a merchant approval, otherwise the home tabs.
 */
fun pushRouteForType(type: String): String = when (type) {
    "news_article" -> PushRouteStore.consumeArticleId().let { id -> if (id > 0) "news_article/$id" else "news" }
    "merchant_approved" -> "merchant"
    else -> "main"
}

/**
 * A file shared into the app (cacheDir/tchat-share-*) waits in ShareRouteStore for the translation
 * chat, which stages it as an attachment; this hands it on to "tchat". Reached again with nothing
 * pending (back from the chat), it closes itself.
 */
@Composable
private fun ShareUploadDestination(nav: NavHostController, loginFlag: MutableState<Boolean>) {
    // Keyed on Unit, so the check and the collection run once for each entry of this destination.
    // The collection lasts until that entry leaves composition.
    LaunchedEffect(Unit) {
        if (ShareRouteStore.pendingFile.value == null) { nav.popBackStack(); return@LaunchedEffect }
        ShareRouteStore.pendingFile.collect(LoginNavCollector(nav, loginFlag))
    }
}

fun setFlag(state: MutableState<Boolean>, v: Boolean) {
    state.value = v
}

/**
 * Hands promoShown to InvitePromoDelay. Its show() runs inside HomeDestination's LaunchedEffect,
 * so it is cancelled when the user id changes.
 */
private suspend fun appRootUserEffect(ctx: Context, user: State<AuthUser?>, promoShown: MutableState<Boolean>) =
    InvitePromoDelay(ctx, user, promoShown).show()

/**
 * Runs InviteBindPromptJob in the second keyed effect; it is cancelled and restarted with the user
 * id, like the promo job.
 */
private suspend fun appRootPromoEffect(
    ctx: Context, user: State<AuthUser?>, promoShown: MutableState<Boolean>, showBindSheet: MutableState<Boolean>,
) = InviteBindPromptJob(ctx, user, promoShown, showBindSheet).run()

/**
 * IntType makes Navigation parse the segment as a number, and readers then use getInt.
 */
fun intArgument(it: androidx.navigation.NavArgumentBuilder) {
    it.type = NavType.IntType
}

fun stringArgument(it: androidx.navigation.NavArgumentBuilder) {
    it.type = NavType.StringType
}

fun boolArgument(it: androidx.navigation.NavArgumentBuilder) {
    it.type = NavType.BoolType
}

private fun gate(s: State<AppUpdateStore.Gate>) = s.value

private fun authUserOf(s: State<AuthUser?>) = s.value

private fun setText(s: MutableState<String>, value: String) { s.value = value }

// Games, invite, agent and contribution-wall destinations.
internal fun popBack(controller: NavHostController) = controller.popBackStack()

/**
 * Builds "user/<id>", matching the IntType "user/{id}" route.
 */
internal fun navigateToUser(navController: NavHostController, userId: Int) {
    navController.navigate("user/$userId")
}

/** 代理中心里点开的用户（商家账号、名下代理、邀请的用户）：打开其个人主页。 */
private fun navigateAgent(controller: NavHostController, agentId: Int) = controller.navigate("user/$agentId")

/**
 * "games" is the same string as ROUTE_GAMES. The dice game is pushed above the hub, so its back
 * returns to the hub.
 */
internal fun NavGraphBuilder.gamesHubDestination(controller: NavHostController) {
    composable("games") {
        GamesHubScreen(
            onBack     = { popBack(controller) },
            onOpenDice = { controller.navigate("games/dice") },
        )
    }
}

internal fun NavGraphBuilder.diceCupDestination(controller: NavHostController) {
    composable("games/dice") {
        DiceCupScreen(onBack = { popBack(controller) })
    }
}

internal fun NavGraphBuilder.inviteDestination(
    controller: NavHostController,
    loginFlag: MutableState<Boolean>,
) {
    // onNeedLogin raises the shared login flag; AppRoot then shows LoginScreen in place of the
    // NavHost.
    composable("invite") {
        InviteScreen(
            onBack = { popBack(controller) },
            onNeedLogin = { setFlag(loginFlag, true) },
        )
    }
}

/**
 * Every account the dashboard opens goes to the plain profile route.
 */
internal fun NavGraphBuilder.agentDestination(controller: NavHostController) {
    composable("agent") {
        AgentDashboardScreen(
            onBack = { popBack(controller) },
            onOpenAgent = { agentId -> navigateAgent(controller, agentId) },
        )
    }
}

@Composable
internal fun ContribWallDestination(
    controller: NavHostController,
    loginFlag: MutableState<Boolean>,
) {
    // The callbacks are passed by position, in this order: back, open a user, open a route string,
    // raise the login flag.
    ContribWallScreen(
        { controller.popBackStack() },
        { userId -> navigateToUser(controller, userId) },
        { route -> controller.navigate(route) },
        { loginFlag.value = true },
    )
}

// Search destinations.
private fun navigateDetail(controller: NavHostController, type: String, itemId: Int) =
    controller.navigate("detail/$type/$itemId")

/**
 * Both search routes show SearchScreen with the same callbacks. Only "search" asks for the back
 * button, and "search_panel" leaves showBackButton at the screen's default.
 */
internal fun NavGraphBuilder.searchDestination(controller: NavHostController) {
    composable("search") {
        SearchScreen(
            onBack        = { popBack(controller) },
            onOpenDetail  = { type, id -> navigateDetail(controller, type, id) },
            onOpenProfile = { u -> controller.navigate("user/$u") },
            showBackButton = true,
        )
    }
}

internal fun NavGraphBuilder.searchPanelDestination(controller: NavHostController) {
    composable("search_panel") {
        SearchScreen(
            onBack        = { popBack(controller) },
            onOpenDetail  = { type, id -> navigateDetail(controller, type, id) },
            onOpenProfile = { u -> controller.navigate("user/$u") },
        )
    }
}

// Forex destination.
@Composable
fun forexContent(
    controller: NavHostController,
    scope: AnimatedContentScope,
    it: NavBackStackEntry
) {
    // Profiles open as "user/<id>", the same route navigateToUser builds.
    val onBack = { backFromForex(controller) }
    val onOpen = { i: Int -> navigateUser(controller, i) }
    ForexScreen(onBack, onOpen)
}

fun backFromForex(controller: NavHostController) {
    controller.popBackStack()
}

fun navigateUser(controller: NavHostController, i: Int) {
    controller.navigate("user/" + i)
}

// News destinations: the feed, search, tip-offs and a single article.
/** Daily news; a logged-out action raises the login flag. */
@Composable
private fun AnimatedContentScope.NewsDestination(nav: NavHostController, loginFlag: MutableState<Boolean>, entry: NavBackStackEntry) {
    // Each callback here is a new lambda on every recomposition, unlike the remembered ones in the
    // news routes below.
    com.lorvero.lorvero.ui.news.NewsScreen(
        onBack = { nav.popBackStack() },
        onNeedLogin = { loginFlag.value = true },
        onOpenUser = { id -> nav.navigate("user/${id}") },
        onOpenSearch = { nav.navigate("news_search") },
        onOpenTips = { nav.navigate("news_tips") },
        onOpenArticle = { id -> nav.navigate("news_article/${id}") }
    )
}

@Composable
private fun NewsSearchRoute(controller: NavHostController, scope: AnimatedContentScope, entry: NavBackStackEntry) {
    // remember(controller) keeps one lambda per controller across recompositions. "; Unit"
    // discards popBackStack's Boolean so the lambda fits a () -> Unit parameter.
    val onBack = remember(controller) { { controller.popBackStack(); Unit } }
    val onNewsOpen = remember(controller) { { newsId: Int -> controller.navigate("news_article/$newsId") }  }
    NewsSearchScreen(
        onBack = onBack,
        onOpenArticle = onNewsOpen,
    )
}

@Composable
private fun NewsTipRoute(controller: NavHostController, loginFlag: MutableState<Boolean>, scope: AnimatedContentScope, entry: NavBackStackEntry) {
    val onBack = remember(controller) { { controller.popBackStack(); Unit } }
    // Remembered with no key, so it keeps the `loginFlag` passed at first composition.
    val onNeedLogin = remember { { setFlag(loginFlag, true) } }
    val onSubmitTip = remember(controller) { { controller.navigate("news_tip_form") }  }
    NewsTipScreen(
        onBack = onBack,
        onNeedLogin = onNeedLogin,
        onSubmitTip = onSubmitTip,
    )
}

@Composable
private fun NewsTipFormRoute(controller: NavHostController, scope: AnimatedContentScope, entry: NavBackStackEntry) {
    val onBack = remember(controller) { { controller.popBackStack(); Unit } }
    // A submitted tip returns to the tips list, the same way as back.
    val onSubmitted = remember(controller) { { controller.popBackStack(); Unit }  }
    NewsTipFormScreen(
        onBack = onBack,
        onSubmitted = onSubmitted,
    )
}

@Composable
private fun NewsSingleRoute(controller: NavHostController, loginFlag: MutableState<Boolean>, scope: AnimatedContentScope, entry: NavBackStackEntry) {
    // With no arguments bundle the id is 0; otherwise getInt reads the IntType value.
    val newsId = entry.arguments?.getInt("id") ?: 0
    val onBack = remember(controller) { { controller.popBackStack(); Unit } }
    // Remembered with no key, like NewsTipRoute's login callback.
    val onNeedLogin = remember { { setFlag(loginFlag, true) } }
    val onOpenUser = remember(controller) { { userId: Int -> controller.navigate("user/$userId") }  }
    NewsSingleScreen(
        articleId = newsId,
        onBack = onBack,
        onNeedLogin = onNeedLogin,
        onOpenUser = onOpenUser,
    )
}

@Composable
internal fun InterpreterDestination(controller: NavHostController) {
    // Positional callbacks: back, the history list, then the translation chat.
    InterpreterScreen(
        { controller.popBackStack() },
        { controller.navigate("interpreter/history") },
        { controller.navigate("tchat") },
    )
}

@Composable
internal fun TChatDestination(controller: NavHostController) {
    TChatScreen({ controller.popBackStack() })
}

@Composable
internal fun InterpreterHistoryDestination(controller: NavHostController) {
    InterpreterHistoryScreen(
        { controller.popBackStack() },
        { entryId, title -> navigateToInterpreterSession(controller, entryId, title) },
    )
}

/** 对 path 里的标题段做 URL 编码后打开对话会话。 */
fun navigateToInterpreterSession(nav: NavHostController, sessionId: Int, sessionTitle: String) {
    // URI-encode the title so a "/" in it cannot split the route into extra segments. Spaces
    // become "%20": "A b/c" gives "A%20b%2Fc", and Navigation decodes it for the reader.
    val seg = Uri.encode(sessionTitle)
    nav.navigate("interpreter/session/$sessionId/$seg")
}

@Composable
fun interpreterDetailRoute(
    navigate: NavHostController,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    // "id" is a string argument parsed here: "12" gives 12, and a missing or non-numeric id gives
    // 0.
    val historyId = entry.arguments?.getString("id")?.toIntOrNull() ?: 0
    // Only a missing title falls back to the default header; a present one arrives already
    // decoded by Navigation.
    val titleArg = entry.arguments?.getString("title") ?: "对话翻译"
    // The explicit () -> Unit type drops popBackStack's Boolean result.
    val onBack: () -> Unit = remember(navigate) { { navigate.popBackStack() } }
    InterpreterHistoryDetailScreen(sessionId = historyId, title = titleArg, onBack = onBack)
}

@Composable
private fun AnimatedContentScope.MerchantEntryDestination(nav: NavHostController, entry: NavBackStackEntry) {
    // The same "merchant" route is reached from the menu page, the publish hub, a merchant push
    // and the post-login merchant step.
    com.lorvero.lorvero.ui.merchant.MerchantEntryScreen(onBack = { nav.popBackStack() })
}

// Shop products have their own detail screen; every other type uses the generic one.
@Composable
private fun detailRoute(
    nav: NavHostController,
    loginFlag: MutableState<Boolean>,
    @Suppress("UNUSED_PARAMETER") a: AnimatedContentScope,
    e: NavBackStackEntry,
) {
    // A missing type falls back to "classified", and a missing id gives 0.
    val type = e.arguments?.getString("type") ?: "classified"
    val id = e.arguments?.getInt("id") ?: 0
    // "shopproduct" is the only type with its own screen and login prompt. DetailScreen's
    // onNavigate pushes another detail above this one, so back returns to the earlier item.
    if (type == "shopproduct") {
        ShopProductDetailScreen(
            id,
            onBack = { nav.popBackStack() },
            onOpenUser = { uid -> nav.navigate("user/$uid") },
            onNeedLogin = { loginFlag.value = true },
        )
    } else DetailScreen(
        type, id,
        onBack = { nav.popBackStack() },
        onNavigate = { t, entityId -> nav.navigate("detail/$t/$entityId") },
    )
}

@Composable
internal fun LearnHomeDestination(controller: NavHostController) {
    // The callbacks are passed by position: back, open course, strictness, survey, defects,
    // favorites, search, open a user, invite.
    LearnHomeScreen(
        { controller.popBackStack() },
        { courseId, kind, title ->
            // The title is part of the route path, so it has to be URL-encoded.
            val encodedTitle = Uri.encode(title)
            // Example: course 3, kind "word" and title "A/B" give "learn/course/3/word/A%2FB".
            controller.navigate("learn/course/$courseId/$kind/$encodedTitle")
        },
        { controller.navigate("learn/strictness") },
        { controller.navigate("learn/survey") },
        { controller.navigate("learn/defects") },
        { controller.navigate("learn/favorites") },
        { controller.navigate("learn/search") },
        { userId -> navigateToUser(controller, userId) },
        { controller.navigate("invite") },
    )
}

@Composable
fun learnSearchRoute(
    navigate: NavHostController,
    loginFlag: MutableState<Boolean>,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    // Back and openUser are remembered per controller. The login callback is remembered with no
    // key, so it keeps the first loginFlag it saw.
    val back: () -> Unit = remember(navigate) { { navigate.popBackStack() } }
    val onNeedLogin: () -> Unit = remember { { loginFlag.value = true } }
    val openUser: (Int) -> Unit = remember(navigate) { { id -> navigate.navigate("user/$id") } }
    LearnSearchScreen(onBack = back, onNeedLogin = onNeedLogin, onOpenUser = openUser)
}

@Composable
fun learnFavoritesRoute(
    navigate: NavHostController,
    loginFlag: MutableState<Boolean>,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    val back: () -> Unit = remember(navigate) { { navigate.popBackStack() } }
    val onNeedLogin: () -> Unit = remember { { loginFlag.value = true } }
    val openUser: (Int) -> Unit = remember(navigate) { { id -> navigate.navigate("user/$id") } }
    LearnFavoritesScreen(onBack = back, onNeedLogin = onNeedLogin, onOpenUser = openUser)
}

@Composable
fun learnAlphabetRoute(
    navigate: NavHostController,
    loginFlag: MutableState<Boolean>,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    // "unitId" is IntType; with no arguments bundle it is 0.
    val unitId = entry.arguments?.getInt("unitId") ?: 0
    val back: () -> Unit = remember(navigate) { { navigate.popBackStack() } }
    val onNeedLogin: () -> Unit = remember { { loginFlag.value = true } }
    LearnAlphabetScreen(unitId = unitId, onBack = back, onNeedLogin = onNeedLogin)
}

@Composable
fun learnPhonicsRoute(
    navigate: NavHostController,
    loginFlag: MutableState<Boolean>,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    val back: () -> Unit = remember(navigate) { { navigate.popBackStack() } }
    val onNeedLogin: () -> Unit = remember { { loginFlag.value = true } }
    LearnPhonicsChartScreen(onBack = back, onNeedLogin = onNeedLogin)
}

@Composable
fun learnNumbersRoute(
    navigate: NavHostController,
    loginFlag: MutableState<Boolean>,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    // "courseId" is IntType; with no arguments bundle it is 0.
    val courseId = entry.arguments?.getInt("courseId") ?: 0
    val back: () -> Unit = remember(navigate) { { navigate.popBackStack() } }
    val onNeedLogin: () -> Unit = remember { { loginFlag.value = true } }
    LearnNumbersChartScreen(courseId = courseId, onBack = back, onNeedLogin = onNeedLogin)
}

@Composable
fun learnWordsRoute(
    navigate: NavHostController,
    loginFlag: MutableState<Boolean>,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    val courseId = entry.arguments?.getInt("courseId") ?: 0
    val back: () -> Unit = remember(navigate) { { navigate.popBackStack() } }
    val onNeedLogin: () -> Unit = remember { { loginFlag.value = true } }
    LearnWordsChartScreen(courseId = courseId, onBack = back, onNeedLogin = onNeedLogin)
}

/**
 * kind goes into the path as it is, with no encoding, so it has to be a single path segment.
 */
fun NavHostController.navigateToLesson(unitId: Int, kind: String) {
    navigate("learn/lesson/$unitId/$kind")
}

/**
 * Builds "learn/alphabet/<unitId>" for the IntType alphabet route.
 */
fun NavHostController.navigateToAlphabet(unitId: Int) = navigate("learn/alphabet/$unitId")
/**
 * The group key is URI-encoded so characters such as '/' or '?' cannot split the route.
 * Navigation decodes the path argument itself (Uri.decode), so "辅音 + 元音" arrives as it was.
 */
fun NavHostController.navigateToRealtime(courseId: Int, groupKey: String) =
    navigate("learn/realtime/$courseId/${Uri.encode(groupKey)}")

fun NavHostController.navigateToPhonicsChart() =
    navigate("learn/phonicschart")
/**
 * Reads "id" from the given entry, which is the course entry, and uses it as the chart's courseId.
 * Course 7 opens "learn/numberschart/7", and an entry with no arguments gives 0. The two functions
 * below work the same way.
 */
fun NavHostController.navigateToNumbersChart(entry: NavBackStackEntry) =
    navigate("learn/numberschart/${entry.arguments?.getInt("id") ?: 0}")

fun NavHostController.navigateToWordsChart(entry: NavBackStackEntry) =
    navigate("learn/wordschart/${entry.arguments?.getInt("id") ?: 0}")

fun NavHostController.navigateToSceneChart(entry: NavBackStackEntry) =
    navigate("learn/scenechart/${entry.arguments?.getInt("id") ?: 0}")

@Composable
private fun AnimatedContentScope.learnRealtimeDestination(
    navController: NavHostController,
    entry: NavBackStackEntry
) {
    val courseId = entry.arguments?.getInt("courseId") ?: 0
    // Already decoded by Navigation: decoding again would turn a '+' into a space.
    val groupKey = entry.arguments?.getString("groupKey") ?: ""
    LearnRealtimeScreen(
        courseId = courseId,
        groupKey = groupKey,
        onBack = remember(navController) { { navController.popBackStack() } }
    )
}

@Composable
private fun AnimatedContentScope.learnLessonDestination(
    navController: NavHostController,
    entry: NavBackStackEntry
) {
    // kind becomes an empty string when absent.
    val unitId = entry.arguments?.getInt("unitId") ?: 0
    val kind = entry.arguments?.getString("kind") ?: ""
    LearnLessonScreen(
        unitId = unitId,
        kind = kind,
        onBack = remember(navController) { { navController.popBackStack() } }
    )
}

@Composable
fun chartSceneContent(
    controller: NavHostController,
    loginFlag: MutableState<Boolean>,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry
) {
    val arguments = entry.arguments
    val courseId = arguments?.getInt("courseId") ?: 0
    val onBack = { navigateBackChart(controller) }
    val onNeedLogin = { setFlagTrue(loginFlag) }
    LearnSceneChartScreen(courseId, onBack, onNeedLogin)
}

fun navigateBackChart(controller: NavHostController) {
    controller.popBackStack()
}

fun setFlagTrue(state: MutableState<Boolean>) {
    setFlag(state, true)
}

@Composable
fun strictnessContent(
    controller: NavHostController,
    scope: AnimatedContentScope,
    it: NavBackStackEntry
) {
    // Starts at "low" until the loader writes the current standard. remember keeps whatever it
    // wrote across recompositions.
    val state = remember { mutableStateOf("low") }
    // A new block is built on each composition, but LaunchedEffect keyed on Unit only launches the
    // first one.
    LaunchedEffect(Unit, strictnessEffectBlock(state))
    val strictness = currentStrictness(state)
    val onBackA = { backFromStrictnessA(controller) }
    val onSaved = { afterStrictnessSaved(controller) }
    // Positional: the strictness value, back, then the after-save callback.
    LearnStrictnessScreen(strictness, onBackA, onSaved)
}

private fun currentStrictness(state: MutableState<String>): String {
    return state.value
}

fun backFromStrictnessA(controller: NavHostController) {
    controller.popBackStack()
}

fun afterStrictnessSaved(controller: NavHostController) {
    // Saving returns to the previous screen, just like back.
    controller.popBackStack()
}

@Composable
fun surveyContent(
    controller: NavHostController,
    scope: AnimatedContentScope,
    it: NavBackStackEntry
) {
    val onBackA = { backFromSurveyA(controller) }
    val onSubmitted = { afterSurveySubmitted(controller) }
    LearnSurveyScreen(onBackA, onSubmitted)
}

fun backFromSurveyA(controller: NavHostController) {
    controller.popBackStack()
}

fun afterSurveySubmitted(controller: NavHostController) {
    controller.popBackStack()
}

@Composable
fun defectsContent(
    controller: NavHostController,
    scope: AnimatedContentScope,
    it: NavBackStackEntry
) {
    val onBack = { backFromDefects(controller) }
    LearnDefectsScreen(onBack)
}

fun backFromDefects(controller: NavHostController) {
    controller.popBackStack()
}

@Composable
fun courseContent(
    controller: NavHostController,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry
) {
    val arguments = entry.arguments
    // "id" is IntType; with no arguments bundle it is 0.
    val id = arguments?.getInt("id") ?: 0
    // With no title argument the screen gets an empty title rather than failing.
    // The title travels URL-encoded inside the route; Navigation has already decoded it.
    val title = arguments?.getString("title") ?: ""
    val onBack = { backFromCourse(controller) }
    val onKind = { i: Int, kind: String -> courseKindAction(controller, i, kind) }
    val onGroup = { i: Int, groupKey: String -> courseGroupAction(controller, i, groupKey) }
    val onIndex = { i: Int -> courseIndexAction(controller, i) }
    val onOpenPhonicsChart = { openPhonicsChart(controller) }
    // These chart callbacks pass this course's entry, so the chart routes take its "id": course 7
    // opens "learn/numberschart/7".
    val onOpenNumbersChart = { openNumbersChart(controller, entry) }
    val onOpenWordsChart = { openWordsChart(controller, entry) }
    val onOpenSceneChart = { openSceneChart(controller, entry) }
    // Everything is passed by position, in the order LearnCourseScreen declares its parameters.
    LearnCourseScreen(
        id, title, onBack, onKind, onGroup, onIndex, onOpenPhonicsChart,
        onOpenNumbersChart, onOpenWordsChart, onOpenSceneChart
    )
}

fun backFromCourse(controller: NavHostController) {
    controller.popBackStack()
}

/** Reads the current pronunciation standard into [state]; without a token it stays as it is. */
private fun strictnessEffectBlock(state: MutableState<String>): suspend CoroutineScope.() -> Unit = { LearnCurrentLoader(state).load() }

/** A unit row opens its lesson with the kind of the whole course. */
fun courseKindAction(controller: NavHostController, unitId: Int, kind: String) = controller.navigateToLesson(unitId, kind)

/**
 * Opens "learn/realtime/<courseId>/<encoded key>" through navigateToRealtime.
 */
fun courseGroupAction(controller: NavHostController, courseId: Int, groupKey: String) = controller.navigateToRealtime(courseId, groupKey)

/**
 * Index rows open the alphabet page for that unit id.
 */
fun courseIndexAction(controller: NavHostController, unitId: Int) = controller.navigateToAlphabet(unitId)

/** Fills the course page's phonics-chart slot. */
fun openPhonicsChart(controller: NavHostController) = controller.navigateToPhonicsChart()

fun openNumbersChart(controller: NavHostController, entry: NavBackStackEntry) = controller.navigateToNumbersChart(entry)

fun openWordsChart(controller: NavHostController, entry: NavBackStackEntry) = controller.navigateToWordsChart(entry)

fun openSceneChart(controller: NavHostController, entry: NavBackStackEntry) = controller.navigateToSceneChart(entry)

// Publish hub, the "more" directory and scene channels.
@Composable
private fun AnimatedContentScope.publishSceneDestination(
    navController: NavHostController,
    @Suppress("UNUSED_PARAMETER") entry: NavBackStackEntry
) {
    // All three callbacks are remembered per controller; onClose drops popBackStack's Boolean.
    PublishSceneScreen(
        onClose = remember(navController) { { navController.popBackStack(); Unit } },
        onOpenMyPosts = remember(navController) { { navController.navigate("myposts") } },
        onOpenMerchant = remember(navController) { { navController.openMerchantEntry() } }
    )
}

/** The hub's merchant gate ("立即入驻") leads to merchant onboarding. */
private fun NavHostController.openMerchantEntry() = navigate("merchant")

private fun navigateSearch(controller: NavHostController) =
    controller.navigate("search")

private fun navigatePublish(controller: NavHostController) = controller.navigate("publish")

internal fun NavGraphBuilder.moreDirectoryDestination(
    controller: NavHostController,
) {
    // "more" is the same string as ROUTE_MORE, which the home tabs navigate to.
    composable("more") {
        // Example: title "Cars & Bikes" and query "key=car" give
        // "channel/Cars%20%26%20Bikes/key%3Dcar".
        MoreDirectoryScreen(
            onBack = { popBack(controller) },
            onOpenChannel = { title, query ->
                // Title and query are URL-encoded so they fit into the route path.
                val tEnc = Uri.encode(title)
                val q    = Uri.encode(query)
                controller.navigate("channel/$tEnc/$q")
            },
            onOpenPublish = { navigatePublish(controller) },
        )
    }
}

// Channel destination of the navigation graph, plus its argument builders.
private fun NavArgumentBuilder.titleArgument() {
    type = NavType.StringType
}

private fun NavArgumentBuilder.queryArgument() {
    type = NavType.StringType
}

@Composable
private fun ChannelDestination(cur: NavHostController, ds: AnimatedContentScope, e: NavBackStackEntry) {
    // A missing argument becomes an empty string rather than null.
    val t = e.arguments?.getString("title").orEmpty()
    val q = e.arguments?.getString("query").orEmpty()
    // Details, search and publish all open above the channel, so back from them returns here.
    ChannelHost(
        title = t,
        query = q,
        onBack = { channelAction1(cur) },
        onOpenDetail = { tp, code -> channelActionWithArgs(cur, tp, code) },
        onOpenSearch = { channelAction2(cur) },
        onOpenPublish = { channelAction3(cur) },
    )
}

private fun channelAction1(cur: NavHostController) = popBack(cur)

private fun channelActionWithArgs(cur: NavHostController, type: String, id: Int) = cur.navigate("detail/$type/$id")

private fun channelAction2(cur: NavHostController) = cur.navigate("search")

private fun channelAction3(cur: NavHostController) = cur.navigate("publish")

// Profile destinations.
@Composable
private fun AnimatedContentScope.MenuPageDestination(nav: NavHostController, entry: NavBackStackEntry) {
    com.lorvero.lorvero.ui.profile.MenuPageScreen(onBack = { nav.popBackStack() },
        onOpenMerchant = { nav.navigate("merchant") })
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
        onLoggedOut = { nav.popBackStack("main", inclusive = false) }
    )
}

@Composable
private fun AnimatedContentScope.SettingsDestination(nav: NavHostController, entry: NavBackStackEntry) {
    // Logging out here also pops back to "main", which drops settings and anything above it.
    com.lorvero.lorvero.ui.profile.SettingsScreen(
        onBack = { nav.popBackStack() },
        onLogoutResult = { nav.popBackStack("main", inclusive = false) },
        onBlockedList = { nav.navigate("blocked") },
        onAccountSecurity = { nav.navigate("security") }
    )
}

@Composable
private fun AnimatedContentScope.myPostsDestination(
    navController: NavHostController,
    @Suppress("UNUSED_PARAMETER") entry: NavBackStackEntry
) {
    // Post links use the same "detail/<type>/<id>" route as search and the channels.
    com.lorvero.lorvero.ui.profile.MyPostsScreen(
        onBack = remember(navController) { { navController.popBackStack() } },
        onOpenPostDetail = remember(navController) {
            { type, id -> navController.navigate("detail/$type/$id") }
        }
    )
}

@Composable
private fun AnimatedContentScope.myFavoritesDestination(
    navController: NavHostController,
    @Suppress("UNUSED_PARAMETER") entry: NavBackStackEntry
) {
    com.lorvero.lorvero.ui.profile.MyFavoritesScreen(
        onBack = remember(navController) { { navController.popBackStack() } },
        onOpenPostDetail = remember(navController) {
            { type, id -> navController.navigate("detail/$type/$id") }
        }
    )
}

@Composable
private fun AnimatedContentScope.myCommentsDestination(
    navController: NavHostController,
    @Suppress("UNUSED_PARAMETER") entry: NavBackStackEntry
) {
    com.lorvero.lorvero.ui.profile.MyCommentsScreen(
        onBack = remember(navController) { { navController.popBackStack() } }
    )
}

@Composable
private fun AnimatedContentScope.viewHistoryDestination(
    navController: NavHostController,
    @Suppress("UNUSED_PARAMETER") entry: NavBackStackEntry
) {
    com.lorvero.lorvero.ui.profile.ViewHistoryScreen(
        onBack = remember(navController) { { navController.popBackStack() } },
        onOpenPostDetail = remember(navController) {
            { type, id -> navController.navigate("detail/$type/$id") }
        }
    )
}

// Route builders for the news and user screens, and the argument setup helpers used by the navigation graph.
@Composable
private fun UserProfileRoute(controller: NavHostController, loginFlag: MutableState<Boolean>, scope: AnimatedContentScope, entry: NavBackStackEntry) {
    // "id" is IntType; with no arguments bundle it is 0.
    val userId = entry.arguments?.getInt("id") ?: 0
    val onBack = remember(controller) { { controller.popBackStack(); Unit } }
    val onDetail = remember(controller) { { type: String, itemId: Int -> controller.navigate("detail/$type/$itemId") }  }
    val onNeedLogin = remember { { setFlag(loginFlag, true) } }
    // The Boolean fills the "self" segment: user 5, true and "following" give
    // "follow/5/true/following".
    val onFollowOpen = remember(controller) { { followUserId: Int, following: Boolean, type: String -> controller.navigate("follow/$followUserId/$following/$type") }  }
    val onNewsOpen = remember(controller) { { newsId: Int -> controller.navigate("news_article/$newsId") }  }
    // onNavigate accepts any route string the profile screen supplies.
    val onNavigate = remember(controller) { { route: String -> controller.navigate(route) }  }
    UserProfileScreen(
        userId = userId,
        onBack = onBack,
        onDetail = onDetail,
        onNeedLogin = onNeedLogin,
        onFollowOpen = onFollowOpen,
        onNewsOpen = onNewsOpen,
        onNavigate = onNavigate,
    )
}

@Composable
private fun followListRoute(
    nav: NavHostController,
    @Suppress("UNUSED_PARAMETER") a: AnimatedContentScope,
    e: NavBackStackEntry,
) {
    val userId = e.arguments?.getInt("userId") ?: 0
    // A missing self gives false, and a missing type gives "following".
    val isMe = e.arguments?.getBoolean("self") ?: false
    val type = e.arguments?.getString("type") ?: "following"
    // Positional: user id, self flag, list type, back, then open a user's profile.
    FollowListScreen(userId, isMe, type, { nav.popBackStack() }, { id -> nav.navigate("user/$id") })
}

private fun NavArgumentBuilder.str() { type = NavType.StringType }

private fun NavArgumentBuilder.int() { type = NavType.IntType }

