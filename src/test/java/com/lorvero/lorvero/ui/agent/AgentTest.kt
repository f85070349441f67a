/*
 * Runs the agent dashboard screen against the stub server's agent routes, using a signed-in agent
 * with a known ledger. The tests cover the level and balance header, the paged pending
 * commissions, a paid settlement's detail, a single upgrade application, the agent seeded at
 * start-up, and opening an invited user. Lists load over the network, so each check polls with
 * waitFor instead of asserting once. Scrolling is done through scrollsTo, which returns false
 * while the wanted row is not loaded yet.
 */
package com.lorvero.lorvero.ui.agent

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import com.lorvero.lorvero.Backend
import com.lorvero.lorvero.Graph
import com.lorvero.lorvero.phoneComposeRule
import com.lorvero.lorvero.waitFor
import com.lorvero.lorvero.ui.contrib.ContribService
import com.lorvero.lorvero.ui.theme.LorveroTheme
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AgentTest {
    companion object {
        @JvmStatic @BeforeClass fun backend() { Backend.server }
    }

    @get:Rule val compose = phoneComposeRule()

    /**
     * Each test begins logged out, so agentWithLedger's sign-in always makes a new user.
     */
    @Before fun fresh() = Backend.loggedOut()

    private val agents get() = Backend.server.agent
    private fun shows(text: String, substring: Boolean = false) =
        compose.onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty()

    /** Signs in a new agent with 25 pending commissions of R$ 1,01 … R$ 1,25 (newest first). */
    private fun agentWithLedger(): Int {
        Backend.signIn()
        val me = Graph.auth.user.value!!.id
        // Turns the new user into an agent before any commission is booked for them.
        agents.makeAgent(me)
        (1..25).forEach { agents.book(me, "商家佣金", 100 + it) }
        return me
    }

    private fun scrollsTo(m: androidx.compose.ui.test.SemanticsMatcher) =
        runCatching { compose.onNode(hasScrollAction()).performScrollToNode(m) }.isSuccess

    private fun open(onOpenAgent: (Int) -> Unit = {}) =
        compose.setContent { LorveroTheme { AgentDashboardScreen(onBack = {}, onOpenAgent = onOpenAgent) } }

    @Test fun dashboardShowsLevelBalancesAndPagesPendingCommissions() {
        agentWithLedger()
        open()
        // The level label appears once the summary has loaded.
        compose.waitFor { shows("A级") }
        // Pending balance: 101 + … + 125 cents.
        assertEquals(true, shows("R$ 28,25"))
        compose.waitFor { scrollsTo(hasText("R$ 1,25")) }
        // Scrolling to the end of page one asks for page two, which holds the oldest entries.
        compose.waitFor { scrollsTo(hasText("R$ 1,01")) }
    }

    @Test fun aPaidSettlementOpensWithItsItemsAndReceipt() {
        val me = agentWithLedger()
        // Settles the whole ledger as paid, so the settlement holds all 25 entries.
        val st = agents.settle(me, paid = true)
        open()
        compose.waitFor { shows("A级") }
        // Requires a clickable node, so plain text that reads 已收款 is not picked.
        compose.waitFor { scrollsTo(hasText("已收款") and hasClickAction()) }
        compose.onNode(hasText("已收款") and hasClickAction()).performClick()
        compose.waitFor { scrollsTo(hasText("结算单 #${st.id} · 25 笔")) }
        compose.onNodeWithText("结算单 #${st.id} · 25 笔").performClick()
        compose.waitFor { shows("查看转账凭证") }
        // The total matches the 2825 cents that were settled, followed by the settlement's status.
        assertEquals(true, shows("合计 R$ 28,25 · paid"))
    }

    @Test fun applyForUpgradeOnce() {
        agentWithLedger()
        open()
        compose.waitFor { scrollsTo(hasText("申请升级")) }
        compose.onNodeWithText("申请升级").performClick()
        // The toast appears only after the server has accepted the application.
        compose.waitFor { ShadowToast.getTextOfLatestToast() == "升级申请已提交" }
        // After the reload the button shows the application.
        compose.waitFor { scrollsTo(hasText("已申请升级")) }
        // Calls the service directly, bypassing the screen, to show that the server turns down a
        // second application and gives this message.
        val again = runBlocking { runCatching { AgentService.applyUpgrade(Graph.auth.validAccessToken()!!) }.exceptionOrNull()?.message }
        assertEquals("已提交过升级申请，请等待审核", again)
    }

    @Test fun theAgentSeededAtStartUpHasItsSubAgentLedgerAndPaidSettlement() = runBlocking {
        // Uses an account already on the server when it starts, not one made by the test.
        Graph.auth.login("agent.chen@lorvero.test", "secret1")
        val token = Graph.auth.validAccessToken()!!
        val summary = AgentService.summary(token)
        assertEquals("A级" to listOf("刘小推"), summary.levelLabel to summary.subAgents.map { it.nickname })
        // More than one page of pending commissions.
        assertEquals(true, AgentService.ledger(1, "pending", token).second)
        assertEquals(listOf("paid"), AgentService.settlements(token).map { it.status })
        assertEquals(listOf("单词收藏夹"), ContribService.userContribs(Graph.auth.user.value!!.id).map { it.title })
    }

    @Test fun tappingAnInvitedUserOpensThem() {
        val me = agentWithLedger()
        val friend = Backend.server.auth.createUser("f${Backend.server.nextId()}@example.com", "secret1", "小明")
        // Binds the new user to this agent as an invited user.
        agents.bindings += com.lorvero.stubs.AgentRoutes.Binding(me, friend.id, "dev-${friend.id}")
        var opened = 0
        open { opened = it }
        compose.waitFor { scrollsTo(hasText("邀请用户")) }
        compose.onNodeWithText("邀请用户").performClick()
        compose.waitFor { scrollsTo(hasText("小明")) }
        compose.onNodeWithText("小明").performClick()
        // Tapping the name passes the friend's id to the onOpenAgent callback.
        assertEquals(friend.id, opened)
    }
}
