package com.lorvero.lorvero

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.lorvero.lorvero.ui.contrib.ContribWallScreen
import com.lorvero.lorvero.ui.interpreter.InterpreterHistoryScreen
import com.lorvero.lorvero.ui.interpreter.InterpreterScreen
import com.lorvero.lorvero.ui.interpreter.TChatScreen
import com.lorvero.lorvero.ui.learn.LearnHomeScreen
import java.net.URLEncoder

/**
 * Keeps the "user/{id}" route format in one place; the contribution wall and learning home both
 * open profiles through it.
 */
private fun navigateToUser(navController: NavHostController, userId: Int) {
    navController.navigate("user/$userId")
}

@Composable
internal fun ContribWallDestination(
    controller: NavHostController,
    state: MutableState<Boolean>,
) {
    // Callbacks are passed by position, so their order must match the screen's parameters. The
    // last one only ever sets the flag to true; nothing here clears it.
    ContribWallScreen(
        { controller.popBackStack() },
        { userId -> navigateToUser(controller, userId) },
        { route -> controller.navigate(route) },
        { state.value = true },
    )
}

@Composable
internal fun LearnHomeDestination(controller: NavHostController) {
    // Most of these callbacks take no arguments, so a reordered parameter list would still compile
    // but open the wrong route.
    LearnHomeScreen(
        { controller.popBackStack() },
        { courseId, kind, title ->
            // The title is part of the route path, so it has to be URL-encoded.
            val encodedTitle = URLEncoder.encode(title, "UTF-8")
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
internal fun InterpreterDestination(controller: NavHostController) {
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
        { entryId, title -> openInterpreterHistoryEntry(controller, entryId, title) },
    )
}
