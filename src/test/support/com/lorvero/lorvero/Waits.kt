package com.lorvero.lorvero

import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.printToString
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import okhttp3.OkHttpClient
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * Whether the app is between tasks: no HTTP call is running, and the coroutine pool (Dispatchers.IO
 * and Default) holds no task, queued or running. A list can already show while the next page or a
 * reload is still on its way; a test that acts on the screen only once this holds sees what a phone
 * shows once the screen has settled.
 */
fun appIsIdle(): Boolean {
    val client = Graph.api.javaClass.getDeclaredField("client").apply { isAccessible = true }.get(Graph.api) as OkHttpClient
    // The pool's own account of its work (kotlinx.coroutines' CoroutineScheduler.toString).
    val pool = (Dispatchers.Default as ExecutorCoroutineDispatcher).executor.toString()
    return client.dispatcher.runningCallsCount() == 0 && "global CPU queue size = 0, global blocking queue size = 0" in pool &&
        "blocking tasks = 0, CPUs acquired = 0" in pool
}

/**
 * Waits up to 30 s for [cond] with the app between tasks ([appIsIdle]), letting the main looper run
 * between checks (view-model work resumes there). On timeout the error names [what], the latest toast
 * and the semantics tree.
 */
fun ComposeContentTestRule.waitFor(what: String = "", cond: () -> Boolean) = try {
    waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idle(); cond() && appIsIdle() }
} catch (e: Throwable) {
    val tree = onAllNodes(isRoot()).fetchSemanticsNodes().indices.joinToString("\n") { onAllNodes(isRoot())[it].printToString(Int.MAX_VALUE) }
    val pool = (Dispatchers.Default as ExecutorCoroutineDispatcher).executor
    throw AssertionError("$what cond=${cond()} appIsIdle=${appIsIdle()} $pool toasts=${ShadowToast.shownToastCount()} ${ShadowToast.getTextOfLatestToast()}\n$tree", e)
}

/** The compose rule with the app's coroutines resumed on the main looper, as on a phone ([MainLooperTestDispatcher]). */
@OptIn(ExperimentalTestApi::class)
fun phoneComposeRule() = createComposeRule(MainLooperTestDispatcher())
