/*
 * Builds the agent dashboard with its tabbed lists and two detail dialogs. AgentDashboardScreen
 * owns all state in remember. One effect keyed on reloadKey loads the summary and then restarts
 * the pending ledger from page 0, while settlements are fetched only the first time tab 1 opens.
 * The merchant, sub-agent and invited-user tabs render lists already held in the summary, and the
 * pending tab asks for the next page when its last row is composed. Tapping a settlement or
 * sub-agent row sets state that opens a dialog, and that dialog fetches its own detail with a
 * fresh access token.
 */
package com.lorvero.lorvero.ui.agent

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvero.lorvero.Graph
import com.lorvero.lorvero.ui.theme.LorveroRed
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/** AgentFeature 中复用的无状态 Composable 片段 */
object ComposableSingletonsAgentFeatureKt {
    /**
     * Held as vals so each lambda is created once and the same instance is reused by every caller;
     * none captures state, so sharing is harmless.
     */
    internal val lambda_707339941: @Composable () -> Unit = @Composable {
        // The "返回" string is the content description read by accessibility services, not visible
        // text.
        Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回", tint = Color.Black)
    }
    /**
     * A full-width, 14dp-tall white strip for use as a LazyColumn item.
     */
    internal val lambda_1480698817: @Composable LazyItemScope.() -> Unit = @Composable {
        // Placed between the header cards and the tab row.
        Box(
            Modifier
                .fillMaxWidth()
                .height(14.dp)
                .background(Color.White)
                .clip(
                    androidx.compose.foundation.shape.RoundedCornerShape(
                        bottomStart = 14.dp, bottomEnd = 14.dp
                    )
                )
        )
    }
    /**
     * Bottom spacer, the last item under every tab.
     */
    internal val lambda_1459173543: @Composable LazyItemScope.() -> Unit = @Composable {
        Spacer(Modifier.height(24.dp))
    }
    /**
     * Empty state for the pending tab; it shows only when no row exists and no page is loading.
     */
    internal val lambda_1417712256: @Composable LazyItemScope.() -> Unit = @Composable {
        MoneyEmpty("还没有待结算的佣金")
    }
    /**
     * Footer note for the commission list; the 10dp spacer plus 6dp vertical padding separate it
     * from the last row.
     */
    internal val lambda_1649950402: @Composable LazyItemScope.() -> Unit = @Composable {
        Spacer(Modifier.height(10.dp))
        Text(
            "佣金由平台结算打包,打款后可在「已收款」查看转账凭证。",
            color = Color(0xFFBBBBBB),
            fontSize = 11.sp,
            textAlign = TextAlign.Center,
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 6.dp)
        )
    }
    /**
     * Empty state for the invited-users tab, which is the else branch of the tab switch.
     */
    internal val lambda_1229760602: @Composable LazyItemScope.() -> Unit = @Composable {
        MoneyEmpty("还没有邀请的用户,去「邀请有奖」分享你的邀请码")
    }
    /**
     * The 12dp spacer pushes this empty state down, unlike the other empty states, which start
     * flush.
     */
    internal val lambda_1681410027: @Composable LazyItemScope.() -> Unit = @Composable {
        Spacer(Modifier.height(12.dp))
        MoneyEmpty("还没有名下的AA级代理")
    }
    /**
     * Empty state for the merchant-accounts tab.
     */
    internal val lambda_247652061: @Composable LazyItemScope.() -> Unit = @Composable {
        MoneyEmpty("还没有绑定的商家账号")
    }
}

/** 金额（分）显示为 R$ 12,34。 */
private fun money(cents: Int): String = "R$ " + "%.2f".format(cents / 100.0).replace('.', ',')

/** 列表为空时的一行灰色说明。 */
@Composable
fun MoneyEmpty(text: String) {
    // The white background and wide padding make an empty list look like one more white row under
    // the tabs.
    Text(
        text,
        color = Color(0xFF999999),
        fontSize = 13.sp,
        textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth().background(Color.White).padding(vertical = 28.dp, horizontal = 16.dp),
    )
}

/**
 * Order matters: the screen's when on the selected index maps 0 to pending commissions, 1 to
 * settlements, 2 to merchant accounts, 3 to sub-agents and every other index to invited users.
 */
private val AGENT_TABS = listOf("待结算", "已收款", "商家账号", "AA级代理", "邀请用户")

/**
 * 代理中心：等级与佣金比例、各项余额、今日/累计发帖、升级进度与申请，
 * 以及待结算佣金（分页）、已收款结算单（可看明细与凭证）、绑定的商家账号、名下代理、邀请的用户。
 */
@Composable
fun AgentDashboardScreen(onBack: () -> Unit, onOpenAgent: (Int) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // summary is null both before the first load and after a failed one; loaded tells those two
    // apart, which picks between the spinner and the retry button.
    val summary = remember { mutableStateOf<AgentSummary?>(null) }
    val loaded = remember { mutableStateOf(false) }
    // Bumping reloadKey re-runs the load effect; the retry button and the upgrade callback both do
    // this.
    val reloadKey = remember { mutableIntStateOf(0) }
    val tab = remember { mutableIntStateOf(0) }
    // Pending-ledger paging: a page counter, the rows so far, whether another page exists, and a
    // busy flag that stops two page loads from overlapping.
    val ledgerPage = remember { mutableIntStateOf(0) }
    val ledger = remember { mutableStateOf<List<AgentLedgerItem>>(emptyList()) }
    val ledgerHasMore = remember { mutableStateOf(true) }
    val ledgerLoading = remember { mutableStateOf(false) }
    // null until a load succeeds; an empty list means the load finished with no records.
    val settlements = remember { mutableStateOf<List<AgentSettlement>?>(null) }
    // A non-null value shows the matching dialog after the layout; its dismiss sets the value back
    // to null.
    val openSettlement = remember { mutableStateOf<AgentSettlement?>(null) }
    val openSub = remember { mutableStateOf<AgentSub?>(null) }
    val submitting = remember { mutableStateOf(false) }
    val toast = remember { mutableStateOf<String?>(null) }

    // A new reloadKey cancels any run in progress and starts over; the summary is awaited before
    // the ledger is touched.
    LaunchedEffect(reloadKey.intValue) {
        loadAgentSummary(summary)
        loaded.value = true
        // Cleared first so a reload does not keep rows or the page number from an earlier run.
        ledgerPage.intValue = 0; ledger.value = emptyList(); ledgerHasMore.value = true
        ledgerLoading.value = true
        loadPendingLedger(ledgerPage, ledger, ledgerHasMore)
        ledgerLoading.value = false
    }
    // Only tab 1 loads here, and only while settlements is null, so after one success a return to
    // the tab reuses the list.
    LaunchedEffect(tab.intValue) {
        if (tab.intValue == 1 && settlements.value == null) {
            // With no valid token the effect ends quietly and settlements stays null.
            val tok = Graph.auth.validAccessToken() ?: return@LaunchedEffect
            // A failed or cancelled load stays null, so the list is asked for again when the tab is next opened.
            settlements.value = runCatching { AgentService.settlements(tok) }
                .onFailure { if (it !is CancellationException) toast.value = "加载失败" }.getOrNull()
        }
    }
    // Keyed on the message and cleared after showing, so the same text set again later changes the
    // key and shows again.
    LaunchedEffect(toast.value) {
        toast.value?.let { Toast.makeText(context, it, Toast.LENGTH_SHORT).show(); toast.value = null }
    }

    Column(Modifier.fillMaxSize().background(Color(0xFFF5F5F5))) {
        Row(Modifier.fillMaxWidth().background(Color.White).padding(horizontal = 4.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack, content = ComposableSingletonsAgentFeatureKt.lambda_707339941)
            Text("代理中心", fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        }
        val s = summary.value
        // Order of checks: no summary while still loading shows a spinner, no summary after
        // loading offers a retry, a summary for a non-agent shows a notice, and only an agent gets
        // the list.
        when {
            s == null && !loaded.value -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = LorveroRed) }
            s == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                TextButton(onClick = { reloadKey.intValue += 1 }) { Text("加载失败，点击重试", color = Color.Gray) }
            }
            !s.isAgent -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text("你还不是代理", color = Color.Gray) }
            else -> LazyColumn(Modifier.fillMaxSize()) {
                item { AgentHeader(s) }
                // The upgrade card appears only when the summary has upgrade data; applying
                // launches submitAgentUpgrade in this screen's scope with a callback that bumps
                // reloadKey.
                s.upgrade?.let { up ->
                    item { AgentUpgradeCard(up, submitting.value) { scope.launch { submitAgentUpgrade(submitting, toast) { reloadKey.intValue += 1 } } } }
                }
                item(content = ComposableSingletonsAgentFeatureKt.lambda_1480698817)
                item {
                    TabRow(selectedTabIndex = tab.intValue, containerColor = Color.White, contentColor = LorveroRed) {
                        AGENT_TABS.forEachIndexed { i, t ->
                            Tab(selected = tab.intValue == i, onClick = { tab.intValue = i }, text = { Text(t, fontSize = 13.sp) })
                        }
                    }
                }
                // Keys carry a prefix for each tab (l, s, h, a, i) so ids from different lists
                // never clash inside the same LazyColumn.
                when (tab.intValue) {
                    0 -> {
                        // Ledger rows have no click handler; the title adds " · nickname" only
                        // when headNickname is set.
                        items(ledger.value, key = { "l${it.id}" }) { l ->
                            AgentRow(l.kindLabel + (l.headNickname?.let { " · $it" } ?: ""), l.createdAt, money(l.amountCents))
                            // The busy flag is read inside the effect: in the condition, setting it would drop the effect and cancel its load.
                            if (l === ledger.value.last() && ledgerHasMore.value) {
                                // Keyed on list size: once a page grows the list, the new last row
                                // starts a fresh effect and asks for the next page.
                                LaunchedEffect(ledger.value.size) {
                                    if (ledgerLoading.value) return@LaunchedEffect
                                    ledgerLoading.value = true
                                    // Cleared in finally: leaving the tab or the row cancels the effect mid-load.
                                    try { loadPendingLedger(ledgerPage, ledger, ledgerHasMore) } finally { ledgerLoading.value = false }
                                }
                            }
                        }
                        // Both checks are needed, or the empty message would flash while the first
                        // page is still loading.
                        if (ledger.value.isEmpty() && !ledgerLoading.value) item(content = ComposableSingletonsAgentFeatureKt.lambda_1417712256)
                        item(content = ComposableSingletonsAgentFeatureKt.lambda_1649950402)
                    }
                    1 -> {
                        // orEmpty lets the tab draw nothing while settlements is still null.
                        val list = settlements.value.orEmpty()
                        // The date shown is paidAt when set, otherwise createdAt; tapping opens
                        // the detail dialog.
                        items(list, key = { "s${it.id}" }) { st ->
                            AgentRow("结算单 #${st.id} · ${st.itemCount} 笔", st.paidAt ?: st.createdAt, money(st.totalCents)) { openSettlement.value = st }
                        }
                        // A null list means not loaded or failed, so the empty message needs a
                        // loaded list that is empty.
                        if (settlements.value != null && list.isEmpty()) item { MoneyEmpty("还没有结算记录") }
                    }
                    2 -> {
                        // Merchant rows open the user's page directly; the trailing text is
                        // today's count over the daily cap, e.g. 今日 3/10.
                        items(s.heads, key = { "h${it.userId}" }) { h ->
                            AgentRow(h.nickname, "绑定于 ${h.boundAt}", "今日 ${h.todayCounted}/${h.dailyCap}") { onOpenAgent(h.userId) }
                        }
                        if (s.heads.isEmpty()) item(content = ComposableSingletonsAgentFeatureKt.lambda_247652061)
                    }
                    3 -> {
                        // Sub-agent rows open SubAgentDialog instead of navigating; the dialog
                        // offers the page link.
                        items(s.subAgents, key = { "a${it.userId}" }) { a ->
                            AgentRow(a.nickname, "加入于 ${a.since} · 第${a.upgradeRound}轮", "商家 ${a.headsCount}") { openSub.value = a }
                        }
                        if (s.subAgents.isEmpty()) item(content = ComposableSingletonsAgentFeatureKt.lambda_1681410027)
                    }
                    else -> {
                        // Invited users show their status and the days reached over the days
                        // needed, e.g. 5/7天.
                        items(s.invitedUsers, key = { "i${it.userId}" }) { u ->
                            AgentRow(u.nickname, "绑定于 ${u.boundAt}", "${u.status} ${u.days}/${u.needDays}天") { onOpenAgent(u.userId) }
                        }
                        if (s.invitedUsers.isEmpty()) item(content = ComposableSingletonsAgentFeatureKt.lambda_1229760602)
                    }
                }
                item(content = ComposableSingletonsAgentFeatureKt.lambda_1459173543)
            }
        }
    }
    // Each dialog is composed while its state is non-null; dismissing clears that state and
    // removes the dialog.
    openSettlement.value?.let { SettlementDetailDialog(it) { openSettlement.value = null } }
    openSub.value?.let { SubAgentDialog(it, onOpenAgent) { openSub.value = null } }
}

@Composable
private fun AgentHeader(s: AgentSummary) {
    // Every amount here is in cents and goes through money, e.g. 1234 becomes R$ 12,34; the three
    // rates are per merchant, personal and per post.
    Column(Modifier.fillMaxWidth().background(Color.White).padding(16.dp)) {
        Text(s.levelLabel, color = LorveroRed, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(6.dp))
        Text("商家 ${money(s.headRateCents)}/人 · 个人 ${money(s.personalRateCents)} · 发帖 ${money(s.postRateCents)}/条", color = Color(0xFF666666), fontSize = 12.sp)
        Spacer(Modifier.height(12.dp))
        // Two rows of three stats, spread edge to edge by SpaceBetween.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            AgentStat("待结算", money(s.pendingCents))
            AgentStat("结算中", money(s.inSettlementCents))
            AgentStat("已收款", money(s.paidCents))
        }
        Spacer(Modifier.height(10.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            AgentStat("已结算", money(s.settledCents))
            AgentStat("冻结", money(s.lockedCents))
            AgentStat("今日/累计发帖", "${s.postsToday}/${s.postsTotal}")
        }
    }
}

@Composable
private fun AgentStat(label: String, value: String) {
    // The value sits above its label, and both are centred.
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(value, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        Text(label, color = Color(0xFF999999), fontSize = 11.sp)
    }
}

@Composable
private fun AgentUpgradeCard(up: AgentUpgrade, submitting: Boolean, onApply: () -> Unit) {
    // Padding before background leaves a 10dp grey gap above the white card; the second padding
    // insets the content.
    Column(Modifier.fillMaxWidth().padding(top = 10.dp).background(Color.White).padding(16.dp)) {
        Text("升级考核 第${up.round}/${up.totalRounds}轮（已通过 ${up.passedRounds} 轮）", fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(6.dp))
        // The deadline part is added only when the server sends one.
        Text("活跃 ${up.days}/${up.needDays} 天 · 发帖 ${up.posts}/${up.needPosts} 条" + (up.deadline?.let { " · 截止 $it" } ?: ""), color = Color(0xFF666666), fontSize = 12.sp)
        // The button exists only while up.open. Once the upgrade is applied for, the button stays
        // disabled and reads 已申请升级; it is also disabled while a submission runs.
        if (up.open) {
            Spacer(Modifier.height(10.dp))
            Button(
                onClick = onApply,
                enabled = !up.applied && !submitting,
                colors = ButtonDefaults.buttonColors(containerColor = LorveroRed),
                modifier = Modifier.fillMaxWidth(),
            ) { Text(if (up.applied) "已申请升级" else "申请升级") }
        }
    }
}

@Composable
private fun AgentRow(title: String, sub: String, trailing: String, onClick: (() -> Unit)? = null) {
    Row(
        Modifier.fillMaxWidth().background(Color.White)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the texts all the width left after the trailing value.
        Column(Modifier.weight(1f)) {
            Text(title, fontSize = 14.sp)
            Text(sub, color = Color(0xFF999999), fontSize = 11.sp)
        }
        Spacer(Modifier.width(8.dp))
        Text(trailing, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** 结算单明细：所含佣金条目与转账凭证。 */
@Composable
private fun SettlementDetailDialog(st: AgentSettlement, onDismiss: () -> Unit) {
    // Holds the fetched settlement (first) and its ledger items (second); null until loaded.
    val detail = remember { mutableStateOf<Pair<AgentSettlement, List<AgentLedgerItem>>?>(null) }
    val uri = LocalUriHandler.current
    // Keyed on the id; a missing token or a failed request leaves detail null, so the spinner
    // stays until the dialog is closed.
    LaunchedEffect(st.id) {
        val tok = Graph.auth.validAccessToken() ?: return@LaunchedEffect
        detail.value = runCatching { AgentService.settlementDetail(st.id, tok) }.getOrNull()
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("结算单 #${st.id}") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                val d = detail.value
                if (d == null) CircularProgressIndicator(color = LorveroRed)
                else {
                    // Total and status come from the fetched settlement, not from the row that
                    // opened the dialog.
                    Text("合计 ${money(d.first.totalCents)} · ${d.first.status}", fontWeight = FontWeight.SemiBold)
                    d.second.forEach { l -> Text("${l.kindLabel} ${money(l.amountCents)} · ${l.createdAt}", fontSize = 12.sp) }
                    // runCatching around openUri means a link that cannot be opened is ignored
                    // instead of throwing.
                    d.first.receiptUrl?.let { url ->
                        Text("查看转账凭证", color = LorveroRed, modifier = Modifier.clickable { runCatching { uri.openUri(url) } })
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("关闭") } },
    )
}

/** 名下代理详情：人数、各项收益与升级进度。 */
@Composable
private fun SubAgentDialog(sub: AgentSub, onOpenAgent: (Int) -> Unit, onDismiss: () -> Unit) {
    val detail = remember { mutableStateOf<AgentSubDetail?>(null) }
    // Same loading pattern as the settlement dialog: get a token, then make one fetch; a failure
    // leaves the spinner in place.
    LaunchedEffect(sub.userId) {
        val tok = Graph.auth.validAccessToken() ?: return@LaunchedEffect
        detail.value = runCatching { AgentService.subDetail(sub.userId, tok) }.getOrNull()
    }
    // The confirm button closes the dialog, then opens the sub-agent's page through onOpenAgent.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(sub.nickname) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                val d = detail.value
                if (d == null) CircularProgressIndicator(color = LorveroRed)
                else {
                    Text("商家 ${d.headsCount} · 邀请 ${d.invitedCount} · 今日 ${d.todayCounted} · 累计 ${d.totalCounted}")
                    Text("商家差价 ${money(d.headSpreadCents)} · 发帖差价 ${money(d.postSpreadCents)}", fontSize = 12.sp)
                    Text("邀请差价 ${money(d.inviteSpreadCents)} · 升级奖励 ${money(d.upgradeBonusCents)}", fontSize = 12.sp)
                    // The bonus status is appended in brackets only when present.
                    Text("招募奖励 ${money(d.recruitBonusCents)}" + (d.recruitBonusStatus?.let { "（$it）" } ?: ""), fontSize = 12.sp)
                    Text("升级 第${d.upgrade.round}/${d.upgrade.totalRounds}轮 · 活跃 ${d.upgrade.days}/${d.upgrade.needDays} 天 · 发帖 ${d.upgrade.posts}/${d.upgrade.needPosts}", fontSize = 12.sp)
                }
            }
        },
        confirmButton = { TextButton(onClick = { onDismiss(); onOpenAgent(sub.userId) }) { Text("查看主页") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("关闭") } },
    )
}
