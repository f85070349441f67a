package com.lorvero.lorvero

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavArgumentBuilder
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.NavType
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


/** Int 类型的路由参数（unitId / courseId）。 */
fun NavArgumentBuilder.intArgument() {
    type = NavType.IntType
}
