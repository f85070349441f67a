/*
 * Defines two reusable receiver lambdas that each set a navigation argument's type, one to integer
 * and one to string, so route declarations can pass them to argument builders instead of repeating
 * the type setup inline.
 */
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
import java.net.URLDecoder
import java.net.URLEncoder

// Argument builders for the typed route arguments of the learn destinations.
internal val intArgument: NavArgumentBuilder.() -> Unit = { type = NavType.IntType }
/**
 * Unlike the integer builder above, the string type passes the route value through as text without
 * numeric parsing, so any value that fits the route is accepted.
 */
internal val stringArgument: NavArgumentBuilder.() -> Unit = { type = NavType.StringType }

