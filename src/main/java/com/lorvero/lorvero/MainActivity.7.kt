package com.lorvero.lorvero

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavArgumentBuilder
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import com.lorvero.lorvero.ui.learn.LearnLessonScreen
import com.lorvero.lorvero.ui.learn.LearnRealtimeScreen
import com.lorvero.lorvero.ui.profile.MyCommentsScreen
import com.lorvero.lorvero.ui.profile.MyFavoritesScreen
import com.lorvero.lorvero.ui.profile.MyPostsScreen
import com.lorvero.lorvero.ui.profile.ViewHistoryScreen
import com.lorvero.lorvero.ui.publish.PublishSceneScreen
import java.net.URLDecoder
import java.net.URLEncoder

/**
 * kind is not encoded, so it must be a single path segment with no '/', '?' or '#'.
 */
fun NavHostController.navigateToLesson(unitId: Int, kind: String) {
    navigate("learn/lesson/$unitId/$kind")
}

fun NavHostController.navigateToAlphabet(lessonId: Int) = navigate("learn/alphabet/$lessonId")
/**
 * The group key is URL-encoded so characters such as '/' or '?' cannot split the route.
 * learnRealtimeDestination decodes it with the same charset.
 */
fun NavHostController.navigateToRealtime(courseId: Int, groupKey: String) =
    navigate("learn/realtime/$courseId/${URLEncoder.encode(groupKey, "UTF-8")}")
fun NavHostController.navigateToPhonicsChart() =
    navigate("learn/phonicschart")
/**
 * This reads "id" from the current entry, not from a parameter. If that entry has no "id"
 * argument, the route becomes "learn/numberschart/0".
 */
fun NavHostController.navigateToNumbersChart(entry: NavBackStackEntry) =
    navigate("learn/numberschart/${entry.arguments?.getInt("id") ?: 0}")
fun NavHostController.navigateToWordsChart(entry: NavBackStackEntry) =
    navigate("learn/wordschart/${entry.arguments?.getInt("id") ?: 0}")
fun NavHostController.navigateToSceneChart(entry: NavBackStackEntry) =
    navigate("learn/scenechart/${entry.arguments?.getInt("id") ?: 0}")

// Argument builders for the typed route arguments of the learn destinations.
internal val intArgument: NavArgumentBuilder.() -> Unit = { type = NavType.IntType }
internal val stringArgument: NavArgumentBuilder.() -> Unit = { type = NavType.StringType }

@Composable
private fun AnimatedContentScope.learnRealtimeDestination(
    navController: NavHostController,
    entry: NavBackStackEntry
) {
    // A missing argument falls back to 0 or an empty string instead of failing.
    val courseId = entry.arguments?.getInt("courseId") ?: 0
    val raw = entry.arguments?.getString("groupKey") ?: ""
    // This reverses the encoding done in navigateToRealtime. URLDecoder also turns '+' back into a
    // space, matching URLEncoder's encoding of spaces.
    val groupKey = URLDecoder.decode(raw, "UTF-8")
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
    val unitId = entry.arguments?.getInt("unitId") ?: 0
    val kind = entry.arguments?.getString("kind") ?: ""
    LearnLessonScreen(
        unitId = unitId,
        kind = kind,
        onBack = remember(navController) { { navController.popBackStack() } }
    )
}

@Composable
private fun AnimatedContentScope.myPostsDestination(
    navController: NavHostController,
    @Suppress("UNUSED_PARAMETER") entry: NavBackStackEntry
) {
    MyPostsScreen(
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
    MyFavoritesScreen(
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
    MyCommentsScreen(
        onBack = remember(navController) { { navController.popBackStack() } }
    )
}

@Composable
private fun AnimatedContentScope.viewHistoryDestination(
    navController: NavHostController,
    @Suppress("UNUSED_PARAMETER") entry: NavBackStackEntry
) {
    ViewHistoryScreen(
        onBack = remember(navController) { { navController.popBackStack() } },
        onOpenPostDetail = remember(navController) {
            { type, id -> navController.navigate("detail/$type/$id") }
        }
    )
}

@Composable
private fun AnimatedContentScope.publishSceneDestination(
    navController: NavHostController,
    @Suppress("UNUSED_PARAMETER") entry: NavBackStackEntry
) {
    PublishSceneScreen(
        onBack = remember(navController) { { navController.popBackStack() } },
        onGoToMyPosts = remember(navController) { { navController.navigate("myposts") } },
        onDone = remember(navController) { { navController.publishSceneDone() } }
    )
}
