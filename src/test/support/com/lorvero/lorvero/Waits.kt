package com.lorvero.lorvero

import android.os.Looper
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.printToString
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * Waits up to 30 s for [cond], letting the main looper run between checks (view-model work resumes
 * there). On timeout the error names [what], the latest toast and the semantics tree.
 */
fun ComposeContentTestRule.waitFor(what: String = "", cond: () -> Boolean) = try {
    waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idle(); cond() }
} catch (e: Throwable) {
    val tree = onAllNodes(isRoot()).fetchSemanticsNodes().indices.joinToString("\n") { onAllNodes(isRoot())[it].printToString(Int.MAX_VALUE) }
    throw AssertionError("$what toasts=${ShadowToast.shownToastCount()} ${ShadowToast.getTextOfLatestToast()}\n$tree", e)
}
