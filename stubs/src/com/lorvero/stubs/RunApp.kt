/*
 * The device's stand-in: runs the app (LorveroApplication → MainActivity) under Robolectric and does
 * what a phone's screen and keys would do, nothing more. It reads one command a line on stdin:
 *   tree                  print the screen's text tree (dialogs included)
 *   tap <text>            tap the element showing <text> (or described by it)
 *   type <field> = <text> type into the field whose hint (or text) is <field>, or #n for the n-th field
 *   back                  the back key
 *   shot <file.png>       save the screen as a PNG
 *   quit                  (or end of input)
 * Backend: the stub server started here on a free port, unless -Dlorvero.api.base names a running one.
 * Start: `mvn -q test-compile exec:exec@run-app` (see README).
 */
package com.lorvero.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.lorvero.lorvero.MainActivity
import java.io.File
import org.junit.Assume.assumeTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

fun main() {
    if (System.getProperty("lorvero.api.base").isNullOrBlank()) {
        val server = StubServer().start()
        System.setProperty("lorvero.api.base", server.baseUrl)
        println("[run-app] stub server on ${server.baseUrl}")
    }
    System.setProperty("app.session", "true")
    val result = JUnitCore.runClasses(AppSession::class.java)
    result.failures.forEach { println("[run-app] ${it.trace}") }
    System.exit(if (result.wasSuccessful()) 0 else 1)
}

/** The session itself; Surefire does not pick it up (its name is no *Test, and it needs app.session). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h800dp-xhdpi")
class AppSession {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun session() {
        assumeTrue(System.getProperty("app.session") == "true")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settle()
        println("[run-app] started; commands: tree | tap <text> | type <field> = <text> | back | shot <file.png> | quit")
        while (true) {
            val line = readlnOrNull()?.trim() ?: break
            if (line.isEmpty()) continue
            val cmd = line.substringBefore(' ')
            val arg = line.substringAfter(' ', "").trim()
            try {
                when (cmd) {
                    "quit" -> return
                    "tree" -> printTree()
                    "tap" -> find(arg).also { runCatching { it.performScrollTo() } }.performClick()
                    "type" -> field(arg.substringBefore('=').trim()).performTextReplacement(arg.substringAfter('=', "").trim())
                    "back" -> compose.runOnUiThread { activity.onBackPressedDispatcher.onBackPressed() }
                    "shot" -> {
                        val v = activity.window.decorView
                        val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
                        v.draw(Canvas(bmp))
                        File(arg.ifEmpty { "screen.png" }).outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
                        println("[run-app] saved ${File(arg.ifEmpty { "screen.png" }).absolutePath}")
                    }
                    else -> println("[run-app] unknown command: $cmd")
                }
                settle()
                if (activity.isFinishing) { println("[run-app] the app closed"); return }
                if (cmd != "tree" && cmd != "shot") println("[run-app] ok")
            } catch (e: Throwable) {
                println("[run-app] ${cmd}: ${e.message?.lineSequence()?.firstOrNull() ?: e}")
            }
        }
    }

    /** Lets the screen and the network replies (which come back on other threads) settle. */
    private fun settle() {
        repeat(4) { compose.waitForIdle(); Thread.sleep(150) }
        compose.waitForIdle()
    }

    private fun find(text: String): SemanticsNodeInteraction {
        val byText = compose.onAllNodes(hasText(text, substring = false))
        if (byText.fetchSemanticsNodes().isNotEmpty()) return byText[0]
        val byDescription = compose.onAllNodes(hasContentDescription(text))
        if (byDescription.fetchSemanticsNodes().isNotEmpty()) return byDescription[0]
        return compose.onAllNodes(hasText(text, substring = true))[0]
    }

    private fun field(name: String): SemanticsNodeInteraction {
        val fields = compose.onAllNodes(hasSetTextAction())
        return if (name.startsWith("#")) fields[name.drop(1).toInt()]
        else compose.onAllNodes(hasSetTextAction() and hasText(name, substring = true))[0]
    }

    private fun printTree() {
        val roots = compose.onAllNodes(isRoot()).fetchSemanticsNodes()
        roots.forEachIndexed { i, root ->
            if (roots.size > 1) println(if (i == 0) "── screen" else "── window ${i + 1} (dialog)")
            printNode(root, 0)
        }
    }

    private fun printNode(node: SemanticsNode, depth: Int) {
        val c = node.config
        val parts = mutableListOf<String>()
        c.getOrNull(SemanticsProperties.EditableText)?.let { parts += "[field: \"$it\"]" }
        c.getOrNull(SemanticsProperties.Text)?.joinToString(" ")?.takeIf { it.isNotBlank() }?.let { parts += it }
        c.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")?.let { parts += "($it)" }
        if (parts.isNotEmpty()) {
            val flags = buildString {
                if (c.contains(androidx.compose.ui.semantics.SemanticsActions.OnClick)) append(" *")
                if (c.contains(SemanticsProperties.Disabled)) append(" (disabled)")
                if (c.getOrNull(SemanticsProperties.Selected) == true) append(" (selected)")
            }
            println("  ".repeat(depth) + parts.joinToString(" ") + flags)
        }
        node.children.forEach { printNode(it, if (parts.isEmpty()) depth else depth + 1) }
    }
}
