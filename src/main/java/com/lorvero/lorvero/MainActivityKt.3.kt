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

@Composable
fun chartSceneContent(
    controller: NavHostController,
    state: MutableState<Boolean>,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry
) {
    val arguments = entry.arguments
    // The elvis only covers a missing bundle; Bundle.getInt already returns 0 for an absent key,
    // so 0 means no course.
    val courseId = arguments?.getInt("courseId") ?: 0
    val onBack = { navigateBackChart(controller) }
    val onFlag = { setFlagTrue(state) }
    LearnSceneChartScreen(courseId, onBack, onFlag)
}

fun navigateBackChart(controller: NavHostController) {
    // popBackStack returns false on an empty back stack, and that result is dropped here.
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
    // remember keeps the value across recompositions, so the screen shows "low" until the effect
    // changes it.
    val state = remember { mutableStateOf("low") }
    // The Unit key runs the effect once when this screen enters composition, not again on
    // recomposition.
    LaunchedEffect(Unit, strictnessEffectBlock(state))
    val strictness = currentStrictness(state)
    val onBackA = { backFromStrictnessA(controller) }
    val onBackB = { backFromStrictnessB(controller) }
    LearnStrictnessScreen(strictness, onBackA, onBackB)
}

private fun currentStrictness(state: MutableState<String>): String {
    return state.value
}

fun backFromStrictnessA(controller: NavHostController) {
    controller.popBackStack()
}

fun backFromStrictnessB(controller: NavHostController) {
    controller.popBackStack()
}

@Composable
fun surveyContent(
    controller: NavHostController,
    scope: AnimatedContentScope,
    it: NavBackStackEntry
) {
    val onBackA = { backFromSurveyA(controller) }
    val onBackB = { backFromSurveyB(controller) }
    LearnSurveyScreen(onBackA, onBackB)
}

fun backFromSurveyA(controller: NavHostController) {
    controller.popBackStack()
}

fun backFromSurveyB(controller: NavHostController) {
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
fun forexContent(
    controller: NavHostController,
    scope: AnimatedContentScope,
    it: NavBackStackEntry
) {
    val onBack = { backFromForex(controller) }
    val onOpen = { i: Int -> navigateUser(controller, i) }
    ForexScreen(onBack, onOpen)
}

fun backFromForex(controller: NavHostController) {
    controller.popBackStack()
}

fun navigateUser(controller: NavHostController, i: Int) {
    // For example, 42 builds "user/42", which has to match a registered destination pattern or
    // navigate throws.
    controller.navigate("user/" + i)
}

fun intArgument(builder: NavArgumentBuilder) {
    // The route segment is parsed as an Int, so getInt reads the right value on the destination.
    builder.type = NavType.IntType
}

fun stringArgument(builder: NavArgumentBuilder) {
    builder.type = NavType.StringType
}

fun stringArgumentTwo(builder: NavArgumentBuilder) {
    builder.type = NavType.StringType
}

@Composable
fun courseContent(
    controller: NavHostController,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry
) {
    val arguments = entry.arguments
    // As with courseId, 0 comes back both for an absent bundle and for an absent "id" key.
    val id = arguments?.getInt("id") ?: 0
    val arguments1: Bundle? = entry.arguments
    // With no title argument the screen gets an empty title rather than failing.
    val string: String = arguments1?.getString("title") ?: ""
    // The title travels URL-encoded inside the route.
    val title = URLDecoder.decode(string, "UTF-8")
    val onBack = { backFromCourse(controller) }
    val onKind = { i: Int, kind: String -> courseKindAction(controller, i, kind) }
    val onGroup = { i: Int, groupKey: String -> courseGroupAction(controller, i, groupKey) }
    val onIndex = { i: Int -> courseIndexAction(controller, i) }
    val onBackB = { backFromCourseB(controller) }
    val onEntryA = { courseEntryActionA(controller, entry) }
    val onEntryB = { courseEntryActionB(controller, entry) }
    val onEntryC = { courseEntryActionC(controller, entry) }
    LearnCourseScreen(
        id, title, onBack, onKind, onGroup, onIndex, onBackB,
        onEntryA, onEntryB, onEntryC
    )
}

fun backFromCourse(controller: NavHostController) {
    controller.popBackStack()
}
