package com.lorvero.lorvero

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavArgumentBuilder
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import com.lorvero.lorvero.ui.interpreter.InterpreterHistoryDetailScreen
import com.lorvero.lorvero.ui.learn.LearnAlphabetScreen
import com.lorvero.lorvero.ui.learn.LearnFavoritesScreen
import com.lorvero.lorvero.ui.learn.LearnNumbersChartScreen
import com.lorvero.lorvero.ui.learn.LearnPhonicsChartScreen
import com.lorvero.lorvero.ui.learn.LearnSearchScreen
import com.lorvero.lorvero.ui.learn.LearnWordsChartScreen
import java.net.URLDecoder
import java.net.URLEncoder

// Navigation destinations of the app's nav graph: the interpreter session and history
// detail routes, the learn screens, and the argument builder for their Int route arguments.

/** 对 path 里的标题段做 URL 编码后打开对话会话。 */
fun navigateToInterpreterSession(navigate: NavHostController, lessonId: Int, lessonTitle: String) {
    // Form-encode the title so a "/" in it cannot split the route into extra segments. Spaces
    // become "+": "A b/c" gives "A+b%2Fc", so the reader must decode with URLDecoder.
    val seg = URLEncoder.encode(lessonTitle, "UTF-8")
    navigate.navigate("interpreter/session/$lessonId/$seg")
}

@Composable
fun interpreterDetailRoute(
    navigate: NavHostController,
    backStackEntry: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    // "id" is read as a String and parsed here, so a missing or non-numeric value opens history id
    // 0.
    val historyId = entry.arguments?.getString("id")?.toIntOrNull() ?: 0
    // Only a missing title falls back to the default header; a present one is decoded with the
    // same charset used when encoding.
    val titleArg = entry.arguments?.getString("title")?.let { encoded ->
        URLDecoder.decode(encoded, "UTF-8")
    } ?: "对话翻译"
    // Keyed on the controller so the screen receives the same lambda across recompositions, and a
    // new one only if the controller changes.
    val onBack: () -> Unit = remember(navigate) { { navigate.popBackStack() } }
    InterpreterHistoryDetailScreen(historyId = historyId, headerTitle = titleArg, onBack = onBack)
}

/** Int 类型的路由参数（unitId / courseId）。 */
fun NavArgumentBuilder.intArgument() {
    type = NavType.IntType
}
