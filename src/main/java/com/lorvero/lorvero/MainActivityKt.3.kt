/*
 * Sets the value type on Navigation route arguments so that they are read back as Int or String.
 * Each function takes a NavArgumentBuilder and only assigns its type, leaving default value and
 * nullability untouched.
 */
package com.lorvero.lorvero

import android.os.Bundle
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.navigation.NavArgumentBuilder
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import com.lorvero.lorvero.ui.forex.ForexScreen
import com.lorvero.lorvero.ui.learn.LearnCourseScreen
import com.lorvero.lorvero.ui.learn.LearnDefectsScreen
import com.lorvero.lorvero.ui.learn.LearnSceneChartScreen
import com.lorvero.lorvero.ui.learn.LearnStrictnessScreen
import com.lorvero.lorvero.ui.learn.LearnSurveyScreen
import java.net.URLDecoder

/**
 * With IntType, the argument lands in the back stack entry's Bundle as an Int, so it is read with
 * getInt.
 */
fun intArgument(builder: NavArgumentBuilder) {
    builder.type = NavType.IntType
}

fun stringArgument(builder: NavArgumentBuilder) {
    builder.type = NavType.StringType
}

/**
 * Has the same effect as stringArgument.
 */
fun stringArgumentTwo(builder: NavArgumentBuilder) {
    builder.type = NavType.StringType
}
