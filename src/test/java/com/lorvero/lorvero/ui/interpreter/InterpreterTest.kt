/*
 * Robolectric tests for the interpreter feature, run against a shared stub backend whose
 * interpreter routes keep sessions as plain objects that the tests inspect directly. The first
 * test calls the service and the screen's helper functions with no UI, while the others render the
 * live, history and detail screens and drive them through Compose semantics. `seed` builds
 * finished sessions straight into the stub, so history tests skip the live flow and can read back
 * the same `Session` objects the server changes. Every test starts signed out, and those that need
 * a user call `Backend.signIn()` first, since `me()` and `token()` fail without one.
 */
package com.lorvero.lorvero.ui.interpreter

import android.content.ComponentName
import android.content.pm.ServiceInfo
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.hasSetTextAction
import androidx.test.core.app.ApplicationProvider
import com.lorvero.lorvero.Backend
import com.lorvero.lorvero.answeringRegistry
import com.lorvero.lorvero.Graph
import com.lorvero.lorvero.phoneComposeRule
import com.lorvero.lorvero.ui.theme.LorveroTheme
import com.lorvero.stubs.InterpreterRoutes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class InterpreterTest {
    companion object {
        /**
         * Only the side effect of reading `Backend.server` matters: it makes the stub server exist
         * before the first test of the class runs.
         */
        @JvmStatic @BeforeClass fun backend() { Backend.server }
    }

    @get:Rule val compose = phoneComposeRule()

    /**
     * Each test begins signed out, so no session or token carries over from a previous test.
     */
    @Before fun fresh() = Backend.loggedOut()

    private val stub get() = Backend.server.interpreter
    /**
     * The `!!` throws when nobody is signed in, so this may only run after `Backend.signIn()`.
     */
    private fun me() = Graph.auth.user.value!!.id
    /**
     * Matches whole text only, because `hasText` is used without `substring`, and it is true as
     * soon as one node matches.
     */
    private fun shows(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    /**
     * `onNodeWithText` fails unless exactly one node matches, so the compared texts must each
     * appear once on screen.
     */
    private fun top(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top
    /**
     * Blocks the calling thread until a token is ready, and throws when signed out.
     */
    private fun token() = runBlocking { Graph.auth.validAccessToken()!! }

    /** A finished session on the stub with the given (original, translated) turns. */
    private fun seed(vararg turns: Pair<String, String>): InterpreterRoutes.Session {
        // A fresh id from the stub and the signed-in user as owner, with the same "shop" and
        // "mini" arguments that the first test passes to `sessionStart`.
        val s = InterpreterRoutes.Session(Backend.server.nextId(), me(), "shop", "mini")
        // Turn keys start at 1, so `seed(a, b)` stores `a` at key 1 and `b` at key 2, both with
        // direction "pt2zh".
        turns.forEachIndexed { i, (o, t) -> s.turns[i + 1] = InterpreterRoutes.Turn("pt2zh", o, t) }
        // The returned object is the one stored in the stub, so later assertions on its `pinned`,
        // `title` or `deleted` see what the server did to it.
        stub.sessions[s.id] = s
        return s
    }

    @Test fun accessStartTurnsAnnotationAndEndOnALeftScreen() = runBlocking {
        Backend.signIn()
        assertTrue(InterpreterService.access(token()).enabled)
        // A session id of 0 opens a new session; passing an existing id, as the last assertion
        // does, resumes it.
        val start = InterpreterService.sessionStart("shop", "mini", 0, token())
        assertTrue(start.token.isNotEmpty())
        // Held in state because the screen helpers take the session id as a mutable holder rather
        // than a plain value.
        val sid = mutableStateOf<Int?>(start.sessionId)
        val client = InterpreterClient(ApplicationProvider.getApplicationContext())
        // Two turns as the realtime service would have filled them in.
        client.turns.add(InterpreterClient.Turn(1, InterpreterClient.Direction.PT2ZH, "Quanto custa?", "多少钱？", done = true))
        client.turns.add(InterpreterClient.Turn(2, InterpreterClient.Direction.ZH2PT, "十块", "Dez reais", done = true))
        // The note is ready before the turn is appended: the server keeps it and joins it to the turn.
        interpreterScreenAnnotate(client, sid, 0, "Quanto custa?")
        // Only index 0 is appended here, so at this point the server has turn 1 and not turn 2.
        beginTurnAppend(client, 0, sid)
        assertEquals("询问", client.turns[0].annotation?.tone)
        val saved = stub.sessions[start.sessionId]!!
        assertEquals("Quanto custa?", saved.turns[1]!!.original)
        // The server stored the note's flag together with the turn, even though the note was sent
        // first.
        assertTrue(saved.turns[1]!!.ann!!.getBoolean("flag"))

        // Leaving the screen: its scope is already cancelled, the transcript still goes up.
        val gone = CoroutineScope(Dispatchers.Default).apply { cancel() }
        // The end call runs on an already cancelled scope, so the transcript upload must not
        // depend on that scope.
        interpreterScreenEndSession(InterpReplayer(gone), client, gone, sid)
        // The upload is asynchronous, so the test polls for up to 30 s until the stub marks the
        // session ended.
        compose.waitUntil(30_000) { saved.ended }
        // Turn 2 was never appended on its own, so its presence shows that ending the session
        // uploads the remaining turns.
        assertEquals("Dez reais", saved.turns[2]!!.translated)

        // Resuming keeps the same session.
        assertEquals(start.sessionId, InterpreterService.sessionStart("shop", "mini", start.sessionId, token()).sessionId)
    }

    @Test fun theMicrophoneNoticeGoesWhenASessionStarts() {
        Backend.signIn()
        // Captured by the lambda and read on each request, so changing it later changes the next
        // answer.
        var allow = false
        // The system's permission dialog answers with [allow].
        val owner = answeringRegistry { allow }
        compose.setContent { LorveroTheme { CompositionLocalProvider(LocalActivityResultRegistryOwner provides owner) { InterpreterScreen({}, {}, {}) } } }
        // Waits until the start button is enabled, not only present, before clicking it.
        compose.waitUntil(30_000) { compose.onAllNodes(hasText("开始对话翻译") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        // The first click is refused because `allow` is still false, which brings up the
        // microphone notice.
        compose.onNodeWithText("开始对话翻译").performClick()
        compose.waitUntil(30_000) { shows("需要麦克风权限才能对话翻译") }
        allow = true
        // Signed out first, so the started session stops before it connects (WebRTC's native library is absent here).
        Backend.loggedOut()
        compose.onNodeWithText("开始对话翻译").performClick()
        compose.waitUntil(30_000) { !shows("需要麦克风权限才能对话翻译") }
    }

    @Test fun historyListsRenamesPinsAndDeletes() {
        Backend.signIn()
        val a = seed("Bom dia" to "早上好")
        val b = seed("Tchau" to "再见")
        compose.setContent { LorveroTheme { InterpreterHistoryScreen(onBack = {}, onOpenDetail = { _, _ -> }) } }
        compose.waitUntil(30_000) { shows("Bom dia") && shows("Tchau") }

        // A long press opens the row's action menu.
        compose.onNodeWithText("Bom dia").performTouchInput { longClick() }
        compose.onNodeWithText("置顶").performClick()
        // The list is fetched again: the pinned session moves to the top.
        compose.waitUntil(30_000) { a.pinned && top("Bom dia") < top("Tchau") }

        compose.onNodeWithText("Tchau").performTouchInput { longClick() }
        compose.onNodeWithText("重命名").performClick()
        // `onNode` requires a single editable field, so the rename dialog must be the only text
        // input on screen.
        compose.onNode(hasSetTextAction()).performTextReplacement("买菜")
        compose.onNodeWithText("保存").performClick()
        compose.waitUntil(30_000) { shows("买菜") }
        assertEquals("买菜", b.title)

        compose.onNodeWithText("买菜").performTouchInput { longClick() }
        compose.onNodeWithText("删除").performClick()
        // Clicked twice by text: `onNodeWithText` fails on more than one match, so the first 删除
        // must be gone before the second click finds its one node.
        compose.onNodeWithText("删除").performClick()
        compose.waitUntil(30_000) { !shows("买菜") }
        assertTrue(b.deleted)
    }

    @Test fun detailPlaysSavedAudioElseSpeaksTheText() {
        Backend.signIn()
        val s = seed("Bom dia" to "早上好", "Obrigado" to "谢谢")
        val ctx = ApplicationProvider.getApplicationContext<android.app.Application>()
        // Audio is saved for turn 1 only, so the two play buttons take different paths.
        InterpAudioStore.put(ctx, s.id, 1, ByteArray(32_000), 16_000, 1)
        assertNotNull(InterpAudioStore.get(ctx, s.id, 1))
        compose.setContent { LorveroTheme { InterpreterHistoryDetailScreen(sessionId = s.id, title = "店铺买卖", onBack = {}) } }
        compose.waitUntil(30_000) { shows("早上好") && shows("谢谢") }
        // The stub's count of server-spoken texts before any play, so the assertions below can
        // measure what each click adds.
        val before = stub.spoken.size
        compose.onAllNodesWithContentDescription("播放")[0].performClick()
        compose.waitForIdle()
        // Playing turn 1 used the saved audio, so the server was not asked to speak.
        assertEquals(before, stub.spoken.size)
        // The second turn has no saved audio: it is spoken by the server.
        compose.onAllNodesWithContentDescription("播放")[1].performClick()
        compose.waitUntil(30_000) { stub.spoken.size == before + 1 }
        assertEquals("谢谢", stub.spoken.last())
        assertFalse(stub.spoken.contains("早上好"))
    }

    @Test fun aDetailThatCannotLoadSaysSo() {
        Backend.signIn()
        // Deleted on another device after the list was shown.
        val s = seed("Bom dia" to "早上好").apply { deleted = true }
        compose.setContent { LorveroTheme { InterpreterHistoryDetailScreen(sessionId = s.id, title = "店铺买卖", onBack = {}) } }
        compose.waitUntil(30_000) { shows("加载失败") }
    }

    @Test fun theLiveServiceStartsOnlyWithTypesTheManifestDeclares() {
        val ctx = ApplicationProvider.getApplicationContext<android.app.Application>()
        InterpreterForegroundService.start(ctx)
        // `nextStartedService` is the intent recorded by `start`, and `startCommand(0, 1)`
        // delivers it with flags 0 and start id 1.
        val service = Robolectric.buildService(InterpreterForegroundService::class.java, shadowOf(ctx).nextStartedService)
            .create().startCommand(0, 1).get()
        val started = service.foregroundServiceType
        val declared = ctx.packageManager.getServiceInfo(ComponentName(ctx, InterpreterForegroundService::class.java), 0).foregroundServiceType
        // Android refuses a start with a type the manifest lacks; the microphone is the one that matters here.
        assertEquals(started, declared and started)
        // Masking with the microphone bit leaves that bit only if the started type includes it.
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE, started and ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
    }
}
