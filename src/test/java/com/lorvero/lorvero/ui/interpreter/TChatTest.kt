/*
 * Robolectric tests for the text chat, covering text, voice and photo messages, conversation
 * management, files shared in from other apps, and the local media cache. Some tests render
 * `TChatScreen` and wait on its text, while others call the screen's top-level helpers with their
 * own state holders, which lets them assert on those holders directly. All network work goes to
 * the shared stub backend, whose `interpreter.msgs` list is used to count and inspect what reached
 * the server. `TChatMediaStore` is checked both as the place where sent media is cached and for
 * its size statistics.
 */
package com.lorvero.lorvero.ui.interpreter

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.lorvero.lorvero.Backend
import com.lorvero.lorvero.Graph
import com.lorvero.lorvero.core.ShareRouteStore
import com.lorvero.lorvero.phoneComposeRule
import com.lorvero.lorvero.ui.theme.LorveroTheme
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TChatTest {
    companion object {
        @JvmStatic @BeforeClass fun backend() { Backend.server }
    }

    @get:Rule val compose = phoneComposeRule()

    @Before fun fresh() = Backend.loggedOut()

    private val stub get() = Backend.server.interpreter
    private val ctx get() = ApplicationProvider.getApplicationContext<android.app.Application>()
    private fun me() = Graph.auth.user.value!!.id
    /**
     * Unlike the interpreter tests, this matches substrings, so a message counts as shown even
     * inside a longer bubble text.
     */
    private fun shows(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    private fun token() = runBlocking { Graph.auth.validAccessToken()!! }

    @Test fun sendsTextShowsTranslationPagesOlderAndSuggestsReplies() {
        Backend.signIn()
        // An earlier conversation of 35 messages: one page and a bit.
        val first = runBlocking { TChatService.sendText("第0句", 0, true, token()) }
        runBlocking { repeat(34) { TChatService.sendText("第${it + 1}句", first.conversationId, false, token()) } }
        compose.setContent { LorveroTheme { TChatScreen(onBack = {}) } }
        compose.waitUntil(30_000) { shows("第34句") }
        // The oldest message is not in the first page that was loaded.
        assertFalse(shows("[pt] 第0句"))
        // Scrolls the first scrollable list to its top, where the load-older button sits.
        compose.onAllNodes(hasScrollToIndexAction())[0].performScrollToIndex(0)
        compose.onNodeWithText("查看更早的消息").performClick()
        compose.waitUntil(30_000) { shows("[pt] 第0句") }

        compose.onNode(hasSetTextAction()).performTextInput("你好，多少钱")
        compose.onNodeWithText("发送").performClick()
        compose.waitUntil(30_000) { shows("Olá ，Quanto custa") }
        // The 35 seeded messages plus the one just sent make 36 in this conversation on the stub.
        assertEquals(36, stub.msgs.count { it.convId == first.conversationId })

        // `onLast` picks the last suggest-replies button, which belongs to the newest message.
        compose.onAllNodes(hasText("回复建议")).onLast().performClick()
        compose.waitUntil(30_000) { shows("好的，明白了") }
    }

    @Test fun sendsARecordedVoiceAndAPhoto() {
        Backend.signIn()
        val messages = mutableStateListOf<TChatService.Message>()
        val cid = mutableStateOf(0); val forceNew = mutableStateOf(true)
        val sending = mutableStateOf(false); val error = mutableStateOf(""); val usage = mutableStateOf<TChatService.Usage?>(null)
        val prefs = ctx.getSharedPreferences("tchat", Context.MODE_PRIVATE)
        // The IO scope is never cancelled, so work launched by the helper keeps running while the
        // test polls.
        val scope = CoroutineScope(Dispatchers.IO)
        // Robolectric's recorder writes nothing: the test stands in for the microphone's file.
        val recorder = TChatRecorder(scope)
        assertTrue(recorder.start(ctx))
        File(ctx.cacheDir, "tchat-rec.m4a").writeBytes(ByteArray(16_000) { (it % 50).toByte() })
        Thread.sleep(650) // the recorder keeps only takes of 0.6 s or more
        // The `!!` fails if the recorder dropped the take, which is why the sleep above must
        // outlast the minimum length.
        val pcm = recorder.stop(false)!!
        sendRecordedVoice(scope, mutableStateOf(0), cid, forceNew, messages, prefs, sending, error, ctx, usage, pcm)
        // Waits both for the global sending flag and for the single bubble to leave its sending
        // state.
        compose.waitUntil(30_000) { !sending.value && messages.singleOrNull()?.sending == false }
        val voice = messages.single()
        assertEquals("[voz]", voice.dstText)
        assertEquals(2.0, voice.duration!!, 0.01)
        // The conversation the voice created is remembered in prefs as the last one.
        assertEquals(voice.conversationId, prefs.getInt("last_conversation", 0))
        assertEquals(1, usage.value!!.voice.used)
        // The sent recording is also cached locally under the message id the server returned.
        assertTrue(TChatMediaStore.get(ctx, voice.id)!!.contentEquals(pcm))

        // A camera photo is scaled to 1600 px at most and sent as a JPEG.
        val pending = mutableStateListOf<PendingAttachment>()
        // A 3200×1000 PNG, twice the 1600 px limit in width.
        val big = ByteArrayOutputStream().also { Bitmap.createBitmap(3200, 1000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        stageCaptured(pending, big.toByteArray())
        val photo = pending.single()
        val bmp = android.graphics.BitmapFactory.decodeByteArray(photo.bytes, 0, photo.bytes.size)
        // The longer side goes from 3200 to 1600; only the width is checked.
        assertEquals(1600, bmp.width)
        // Sent into the conversation the voice message created, since `cid` was updated by
        // `sendRecordedVoice`.
        val sent = runBlocking { TChatService.sendMedia(photo.kind, photo.bytes, photo.filename, photo.mime, cid.value, false, token()) }
        assertEquals("[imagem]", sent.dstText)
        assertTrue(runBlocking { TChatService.fetchMedia(sent.id, token()) }.contentEquals(photo.bytes))
        // The bubble's image loader reads the handed-out URL without a token.
        val loaded = OkHttpClient().newCall(Request.Builder().url(sent.mediaUrl!!).build()).execute().use { it.body!!.bytes() }
        assertTrue(loaded.contentEquals(photo.bytes))
    }

    @Test fun conversationsRenamePinAndDelete() = runBlocking {
        Backend.signIn()
        // Each send with id 0 and the new flag creates a separate conversation.
        val a = TChatService.sendText("你好", 0, true, token()).conversationId
        val b = TChatService.sendText("谢谢", 0, true, token()).conversationId
        val convs = mutableStateOf<List<TChatService.ConvRow>>(emptyList())
        ConversationsLoader(convs).load()
        // Newest first: `b` was created after `a`.
        assertEquals(listOf(b, a), convs.value.map { it.id })
        TChatService.convUpdate(a, "pin", null, token())
        TChatService.convUpdate(a, "rename", "问价", token())
        ConversationsLoader(convs).load()
        // `timeLabel` is copied from the actual row because it depends on the clock; the rest
        // shows the new title and the pin, and that the pinned `a` now sorts above the newer `b`.
        assertEquals(TChatService.ConvRow(a, "问价", convs.value[0].timeLabel, 1, true), convs.value[0])
        TChatService.convUpdate(b, "delete", null, token())
        ConversationsLoader(convs).load()
        // Only `a` remains after `b` is deleted.
        assertEquals(listOf(a), convs.value.map { it.id })
    }

    @Test fun aFileSharedFromAnotherAppLandsInTheChat() {
        Backend.signIn()
        val shared = File(ctx.cacheDir, "tchat-share-PTT-2024.opus").apply { writeBytes(ByteArray(24_000) { 7 }) }
        // The shared file is handed over through `ShareRouteStore`, which the chat screen reads
        // when it opens.
        ShareRouteStore.set(shared.absolutePath)
        compose.setContent { LorveroTheme { TChatScreen(onBack = {}) } }
        // The displayed name drops the file's "tchat-share-" prefix.
        compose.waitUntil(30_000) { shows("PTT-2024.opus") }
        // The screen clears the pending file once it has taken it, so reopening the screen does
        // not stage it again.
        assertEquals(null, ShareRouteStore.pendingFile.value)
        compose.onNodeWithText("发送").performClick()
        // The stub got a voice message under the shortened name, sent by the signed-in user.
        compose.waitUntil(30_000) { stub.msgs.any { it.userId == me() && it.kind == "voice" && it.fileName == "PTT-2024.opus" } }
        compose.waitUntil(30_000) { shows("[voz]") }
    }

    @Test fun mediaCacheReportsItsSizeAndClears() {
        // Cleared first so that files left by other tests do not change the counts.
        TChatMediaStore.clear(ctx)
        TChatMediaStore.put(ctx, 1, ByteArray(2048), "jpg")
        TChatMediaStore.put(ctx, 2, ByteArray(3 * 1024 * 1024), "m4a")
        val st = TChatMediaStore.stats(ctx)
        assertEquals(1, st.imageCount); assertEquals(1, st.voiceCount)
        // 2048 + 3,145,728 = 3,147,776 bytes, which is about 3.0019 MiB, labelled "3.0 MB".
        assertEquals("3.0 MB", TChatMediaStore.sizeLabel(st.totalBytes))
        assertNotNull(TChatMediaStore.get(ctx, 2))
        TChatMediaStore.clear(ctx)
        assertEquals(0L, TChatMediaStore.stats(ctx).totalBytes)
    }
}
