package com.lorvero.lorvero

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.lorvero.lorvero.ui.interpreter.InterpreterHistoryScreen
import com.lorvero.lorvero.ui.interpreter.InterpreterScreen
import com.lorvero.lorvero.ui.interpreter.TChatScreen
import com.lorvero.lorvero.ui.learn.LearnHomeScreen
import java.net.URLEncoder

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
