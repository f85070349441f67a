package com.lorvero.lorvero.ui.learn

import android.Manifest
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import com.lorvero.lorvero.Backend
import com.lorvero.stubs.LearnRoutes
import java.util.Base64
import kotlin.math.PI
import kotlin.math.sin
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

/** The stub's catalogue and a microphone fed through Robolectric's AudioRecord shadow. */
object LearnKit {
    val learn: LearnRoutes get() = Backend.server.learn
    fun course(kind: String) = learn.courses.first { it.kind == kind }
    fun item(prompt: String) = learn.courses.flatMap { it.units }.flatMap { it.items }.first { it.promptPt == prompt }

    /** The item's own demo recording, base64 — what a perfect take sounds like to the stub. */
    fun demoB64(item: LearnRoutes.Item): String = Base64.getEncoder().encodeToString(Backend.server.files.stored[item.audioKey]!!)

    /** Frequency the microphone hears (0 = silence), paced at 16 kHz like a real device. */
    @Volatile var micHz = 0.0
    private var t = 0L

    fun grantMic() {
        // The cache object outlives Robolectric's per-test app; its folder is made again here.
        LearnAudioCache.dir.mkdirs()
        shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(a: ByteArray, off: Int, size: Int, blocking: Boolean): Int {
                val n = minOf(size / 2, 320)
                for (i in 0 until n) {
                    val v = if (micHz == 0.0) 0 else (sin(2 * PI * micHz * t / 16000) * 8000).toInt()
                    t++
                    a[off + 2 * i] = (v and 0xFF).toByte(); a[off + 2 * i + 1] = ((v shr 8) and 0xFF).toByte()
                }
                Thread.sleep(n * 1000L / 16000)
                return n * 2
            }
        })
    }

    /** Holds the button labelled [label] still for [seconds] (about the length of [item]'s demo) while the mic plays [hz]. */
    fun ComposeContentTestRule.holdAndSay(label: String, item: LearnRoutes.Item?, hz: Double = item?.hz ?: 0.0, seconds: Double = item?.seconds ?: 0.6) {
        val node = onAllNodesWithText(label, useUnmergedTree = true)[0].fetchSemanticsNode()
        val at: Offset = node.boundsInRoot.center
        // The window that shows the button: a sheet has its own.
        val roots = onAllNodes(isRoot())
        val root = roots[roots.fetchSemanticsNodes().indexOfFirst { it.root == node.root }]
        micHz = hz
        root.performTouchInput { down(at) }
        waitForIdle()
        Thread.sleep((seconds * 1000).toLong() + 80)
        root.performTouchInput { up() }
        waitForIdle()
    }

    fun ComposeContentTestRule.waitForText(text: String, substring: Boolean = false) =
        waitUntil(30_000) { onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty() }

}
