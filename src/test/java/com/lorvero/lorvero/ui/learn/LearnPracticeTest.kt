/*
 * Robolectric tests for favourites, search with quick practice, grouping of search results by
 * course, and the list of weak pronunciations. Server state is set up by calling app functions
 * such as toggleFavorite or LearnService.score inside runBlocking, or by editing the stub
 * catalogue directly. Then one screen is rendered and its text awaited. The test that adds a
 * course to the shared catalogue removes it again in a finally block, so later tests see the
 * catalogue unchanged.
 */
package com.lorvero.lorvero.ui.learn

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.lorvero.lorvero.Backend
import com.lorvero.lorvero.Graph
import com.lorvero.lorvero.phoneComposeRule
import com.lorvero.lorvero.waitFor
import com.lorvero.lorvero.ui.learn.LearnKit.holdAndSay
import com.lorvero.lorvero.ui.learn.LearnKit.waitForText
import com.lorvero.lorvero.ui.theme.LorveroTheme
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * No qualifiers here, so the default Robolectric window size applies.
 */
@RunWith(RobolectricTestRunner::class)
class LearnPracticeTest {
    companion object {
        /**
         * Forces the backend to exist before any test in this class runs.
         */
        @JvmStatic @BeforeClass fun backend() { Backend.server }
    }

    @get:Rule val compose = phoneComposeRule()

    @Before fun fresh() = Backend.loggedOut()

    @Test fun favoriteAnItemAndSeeItInFavorites() {
        Backend.signIn()
        val item = LearnKit.item("obrigado")
        // The block is treated as unreachable: if toggleFavorite runs it, the AssertionError fails
        // the test.
        runBlocking { toggleFavorite(item.id) { throw AssertionError("signed in") } }
        compose.setContent { LorveroTheme { LearnFavoritesScreen(onBack = {}, onNeedLogin = {}) } }
        compose.waitForText("obrigado")
        // The item's group label, built from its course and unit.
        compose.waitForText("基础 · 基本词")
        // The local favourites store must hold the id too, not only the server.
        assertTrue(item.id in LearnFavStore.ids)
    }

    @Test fun searchFindsNaoWithoutAccentAndQuickPracticeScoresIt() {
        Backend.signIn()
        LearnKit.grantMic()
        // The prompt carries a tilde, while the query typed below is plain "nao".
        val item = LearnKit.item("não")
        compose.setContent { LorveroTheme { LearnSearchScreen(onBack = {}, onNeedLogin = {}) } }
        // hasSetTextAction selects the search field, the only editable node on the screen.
        compose.onNode(hasSetTextAction()).performTextInput("nao")
        compose.waitForText("não")
        compose.onAllNodesWithText("não")[0].performClick()
        compose.waitForText("按住跟读")
        // With no hz given, the microphone plays the item's own tone for the item's own length.
        compose.holdAndSay("按住跟读", item)
        compose.waitForText("发音过关")
    }

    @Test fun twoCoursesWhoseTitlesEndAlikeListAsTwoGroups() {
        // The catalogue is shared by all tests, so the added course is removed in the finally
        // block below.
        val learn = Backend.server.learn
        val words = learn.courses.first { it.kind == "words" }
        // A second course of kind "words"; nextId keeps its id distinct from existing ones.
        val review = com.lorvero.stubs.LearnRoutes.Course(Backend.server.nextId(), "review", "words", "复习 · 高频词", "", 2)
        // The unit reuses the first unit's items of the words course, so one query finds the same
        // item under both courses.
        review.units += com.lorvero.stubs.LearnRoutes.Unit(Backend.server.nextId(), review.id, "review", "复习", null, null, words.units[0].items)
        learn.courses += review
        try {
            compose.setContent { LorveroTheme { LearnSearchScreen(onBack = {}, onNeedLogin = {}) } }
            compose.onNode(hasSetTextAction()).performTextInput("obrigado")
            // This needs two nodes whose text is exactly that ending, one per course, so the two
            // courses are not merged into one group.
            compose.waitFor { compose.onAllNodesWithText("高频词").fetchSemanticsNodes().size == 2 }
        } finally { learn.courses -= review }
    }

    @Test fun defectsListAndFocusedPractice() {
        Backend.signIn()
        LearnKit.grantMic()
        val item = LearnKit.item("casa")
        // A WAV made of the demo file's 44-byte header followed by zeroed samples, so the format
        // matches the demo but the audio is silent.
        val silence = java.util.Base64.getEncoder().encodeToString(ByteArray(44 + 16000).also {
            System.arraycopy(Backend.server.files.stored[item.audioKey]!!, 0, it, 0, 44)
        })
        // Two weak takes in a row make the item a pronunciation defect.
        runBlocking { repeat(2) { LearnService.score(item.id, silence, "wav", Graph.auth.validAccessToken()) } }
        compose.setContent { LorveroTheme { LearnDefectsScreen(onBack = {}) } }
        // The list states how many takes it is based on.
        compose.waitForText("从2次跟读")
        // Opening the item starts its focused practice.
        compose.onAllNodesWithText("casa")[0].performClick()
        compose.waitForText("专项巩固")
        // This take uses the item's own tone, so it passes.
        compose.holdAndSay("按住说话", item)
        compose.waitForText("练好了，收工")
        compose.onAllNodesWithText("练好了，收工")[0].performClick()
        // Back on the reloaded list, the item has left it.
        compose.waitForText("继续保持", substring = true)
        // No node with the item's text may remain after the reload.
        assertEquals(0, compose.onAllNodesWithText("casa").fetchSemanticsNodes().size)
    }
}
