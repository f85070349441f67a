/*
 * Robolectric tests for the signed-in parts of the learn feature: item comments in text and voice,
 * the Q&A chat, the strictness setting, the opening survey, and defect reports. Voice input works
 * through `AppSession.Recorder` as a shadow, with `AppSession.mic` set to the file the microphone
 * should "hear" and `LearnKit.holdAndSay` pressing the record button. Screens are rendered for the
 * user-facing steps, and the results are then confirmed through `LearnService` calls on the shared
 * stub. `LearnKit` supplies the items, courses and stub state these tests read.
 */
package com.lorvero.lorvero.ui.learn

import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.filter
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onSiblings
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.lorvero.lorvero.Backend
import com.lorvero.lorvero.Graph
import com.lorvero.lorvero.LearnCurrentLoader
import com.lorvero.lorvero.phoneComposeRule
import com.lorvero.lorvero.ui.learn.LearnKit.waitForText
import com.lorvero.lorvero.ui.theme.LorveroTheme
import com.lorvero.stubs.AppSession
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h2400dp", shadows = [AppSession.Recorder::class])
class LearnAccountTest {
    companion object {
        @JvmStatic @BeforeClass fun backend() { Backend.server }
    }

    @get:Rule val compose = phoneComposeRule()

    @Before fun fresh() = Backend.loggedOut()

    /**
     * Nullable, and each read blocks for a fresh token.
     */
    private val token get() = runBlocking { Graph.auth.validAccessToken() }

    @Test fun postTextAndVoiceCommentLikeAndDeleteIt() {
        Backend.signIn()
        // An item whose demo audio is stored on the stub's file server under `audioKey`.
        val item = LearnKit.item("olá")
        compose.setContent { LorveroTheme { LearnCommentSheet(item.id, onDismiss = {}, onNeedLogin = {}) } }
        compose.waitForText("暂无点评")
        compose.onNode(hasSetTextAction()).performTextInput("olá 的 l 要轻一点")
        compose.onAllNodesWithText("发送")[0].performClick()
        compose.waitForText("olá 的 l 要轻一点")
        // A voice comment: a press held still on 按住 说话 records, and its release uploads the
        // recording and posts its key.
        val voice = Backend.server.files.stored[item.audioKey]!!
        LearnKit.grantMic()
        // The phone's microphone (the launcher's MediaRecorder) hears that recording.
        AppSession.mic = File.createTempFile("voice", ".m4a").apply { writeBytes(voice); deleteOnExit() }
        // The first clickable sibling of the text field switches the input to voice.
        compose.onNode(hasSetTextAction()).onSiblings().filter(hasClickAction()).onFirst().performClick()
        compose.waitForText("按住 说话")
        with(LearnKit) { compose.holdAndSay("按住 说话", null, seconds = 1.2) }
        // A 1.2 s hold is shown as "1″".
        compose.waitForText("1″")
        val comments = runBlocking { LearnService.itemComments(item.id, token) }
        // Comments come back oldest first: the text, then the voice.
        assertEquals(listOf("text", "audio"), comments.map { it.type })
        val audio = comments[1]
        // The uploaded audio is the same size as the file the microphone was given.
        assertEquals(voice.size, java.net.URL(audio.audioUrl).readBytes().size)
        // The first like returns true with a count of 1.
        assertEquals(true to 1, runBlocking { LearnService.itemCommentLike(audio.id, token) })
        runBlocking { LearnService.itemCommentDelete(audio.id, token) }
        // After the delete only the text comment remains.
        assertEquals(listOf(comments[0].id), runBlocking { LearnService.itemComments(item.id, token) }.map { it.id })
    }

    @Test fun askTheQaAndResumeTheChat() = runBlocking {
        Backend.signIn()
        LearnQaStore.sendText("tchau 是什么意思？")
        // A null error text means the send succeeded.
        assertEquals(null, LearnQaStore.errorText.value)
        val reply = LearnQaStore.messages.value.last()
        assertTrue(reply.isTeacher && reply.content.contains("再见"))
        // The conversation is kept on the server and comes back on resume.
        val resumed = LearnService.qaResume(token)!!
        assertEquals(LearnQaStore.sessionId, resumed.sessionId)
        // The question and the teacher's reply are the last two stored messages.
        assertEquals(listOf("tchau 是什么意思？", reply.content), resumed.messages.takeLast(2).map { it.content })
    }

    @Test fun changeStrictness() {
        Backend.signIn()
        var saved = false
        // As the strictness route shows it: "low" first, then the saved value once it has loaded.
        val current = mutableStateOf("low")
        val opened = mutableStateOf(0)
        // `key` rebuilds the screen each time `opened` changes, dropping any choice it remembered.
        compose.setContent { LorveroTheme { key(opened.value) { LearnStrictnessScreen(current.value, onBack = {}, onSaved = { saved = true }) } } }
        compose.onAllNodesWithText(LearnStrictness.HIGH.label)[0].performClick()
        compose.onAllNodesWithText("保存")[0].performClick()
        compose.waitUntil(30_000) { saved }
        // Saving 高 stores "high" with the value 80.
        assertEquals("high" to 80, runBlocking { LearnService.strictnessGet(token) })

        // Opened again, the saved 高 is the one picked: nothing to save until another is chosen.
        current.value = "low"; opened.value++
        compose.waitForIdle()
        // The loader replaces "low" with the saved value, the same way the route does after
        // loading.
        runBlocking { LearnCurrentLoader(current).load() }
        // The saved choice is already picked, so save stays disabled until another is chosen.
        compose.onAllNodesWithText("保存")[0].assertIsNotEnabled()
        compose.onAllNodesWithText(LearnStrictness.MID.label)[0].performClick()
        compose.onAllNodesWithText("保存")[0].assertIsEnabled()
    }

    @Test fun submitTheSurveyAndAMissingAnswerIsRefused() {
        Backend.signIn()
        var submitted = false
        compose.setContent { LorveroTheme { LearnSurveyScreen(onBack = {}, onSubmitted = { submitted = true }) } }
        compose.waitForText("超市购物")
        // Picks the first answer, leaving the scene and daily time still unanswered.
        compose.onAllNodesWithText("完全不会")[0].performClick()
        // The daily time is still open: the start button does nothing.
        compose.onAllNodesWithText("开始学习")[0].performClick()
        compose.waitForIdle()
        assertFalse(submitted)
        compose.onAllNodesWithText("超市购物")[0].performClick()
        compose.onAllNodesWithText("15 分钟")[0].performClick()
        compose.onAllNodesWithText("开始学习")[0].performClick()
        compose.waitUntil(30_000) { submitted }
        val home = runBlocking { LearnService.home(token) }
        assertFalse(home.needsSurvey)
        // The 超市购物 choice reaches the server as the scene "market".
        assertEquals(listOf("market"), home.survey?.scenes)
        // The server refuses a level that is not one of the offered answers.
        val e = runCatching { runBlocking { LearnService.surveySubmit("advanced", emptyList(), 15, 0, token) } }.exceptionOrNull()
        assertEquals("请选择起点", e?.message)
    }

    @Test fun reportAnItemDefect() = runBlocking {
        Backend.signIn()
        val item = LearnKit.item("água")
        // Finds the unit holding the item among all courses, then loads it through the service to
        // get its item as the screen would.
        val unit = LearnService.unit(LearnKit.learn.courses.flatMap { it.units }.first { u -> u.items.any { it.id == item.id } }.id, token)
        reportItemDefect(unit.unit.items.first { it.id == item.id })
        // The stub recorded a report whose second element is this item's id.
        assertTrue(LearnKit.learn.defectReports.any { it.second == item.id })
    }
}
