/*
 * Renders the profile tab in Compose, choosing one of three views: a login prompt when the auth
 * user is null, the merchant home when merchant mode is on and merchant_status is "approved", or
 * the profile page itself. Stats, the banner image and its target, and the agent level live in
 * remembered MutableStates. A LaunchedEffect keyed on the user id passes these states to
 * loadProfileData, and the layout reads them back through delegated properties. Each tap goes
 * through a small internal helper that does one of four things: passes a route string to
 * onNavigate, writes MerchantModeStore, starts an Android Intent, or shows a Toast. TopPill,
 * TopIcon, StatCell, GridEntry and GameCell draw the repeated pieces, and the last three take
 * RowScope so each cell gets an equal weight-1 share of its row.
 */
package com.lorvero.lorvero.ui.profile

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material.icons.filled.CardGiftcard
import androidx.compose.material.icons.filled.Casino
import androidx.compose.material.icons.filled.Extension
import androidx.compose.material.icons.filled.Headphones
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.lorvero.lorvero.Graph
import com.lorvero.lorvero.R
import com.lorvero.lorvero.core.AuthUser
import com.lorvero.lorvero.ui.agent.AgentCache
import com.lorvero.lorvero.ui.merchant.MerchantHomeScreen
import com.lorvero.lorvero.ui.merchant.MerchantModeStore
import kotlinx.coroutines.coroutineScope

/**
 * Used for the login button background and for the icon tint of enabled GameCells.
 */
private val Accent = Color(0xFFFF8F1F)
/**
 * Top colour of the 240dp header gradient; the gradient fades from here into PageBg.
 */
private val GradientTop = Color(0xFFFBE0C8)
/**
 * Shared by the filled "ID" chip background and the id number text, so the chip and the number
 * match.
 */
private val IdText = Color(0xFFC8860D)
private val IdCapsuleBg = Color(0xFFFBF0D8)
/**
 * Page background and also the bottom stop of the header gradient, so the gradient blends into the
 * page with no visible edge.
 */
private val PageBg = Color(0xFFF5F5F5)

@Composable
fun MyScreen(onNeedLogin: () -> Unit, onNavigate: (String) -> Unit) {
    val context = LocalContext.current
    // Recomposes the whole screen whenever the auth user flow emits, including the switch between
    // null and a signed-in user.
    val user by Graph.auth.user.collectAsState()
    // The remember call has no key, so these values survive recomposition and user changes; a new
    // user sees the previous values until loadProfileData writes fresh ones, and first shows
    // MyStats() defaults.
    val statsState = remember { mutableStateOf(MyStats()) }
    val bannerUrlState = remember { mutableStateOf<String?>(null) }
    val bannerTargetState = remember { mutableStateOf<String?>(null) }
    val stats by statsState
    val bannerUrl by bannerUrlState
    val bannerTarget by bannerTargetState
    // Seeded from AgentCache.levelLabel only on first composition; later changes to the cache show
    // up only if something writes this state.
    val agentLevelState = remember { mutableStateOf(AgentCache.levelLabel) }
    val agentLevel by agentLevelState

    // 用户变化时重新加载统计、广告与代理等级
    LaunchedEffect(user?.id) {
        // When logged out, nothing loads. Because the effect is keyed on user?.id, a different id
        // cancels the running load and starts a new one.
        user ?: return@LaunchedEffect
        // coroutineScope keeps the effect running until every child launched on this scope has
        // finished, and ties those children to the effect's cancellation when the key changes.
        coroutineScope {
            loadProfileData(this, statsState, bannerUrlState, bannerTargetState, agentLevelState)
        }
    }

    // A local val is needed because a delegated property cannot be smart-cast; after the null
    // check, u is a non-null AuthUser.
    val u = user
    // Logged-out view: a centred icon, a hint, and a pill button that only calls onNeedLogin.
    if (u == null) {
        Column(
            Modifier.fillMaxSize().background(PageBg),
            verticalArrangement = Arrangement.spacedBy(14.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Icon(Icons.Filled.Person, null, modifier = Modifier.size(52.dp),
                tint = Color(0xFFCCCCCC))
            Text("登录后可发布信息、管理我的发布", color = Color.Gray, fontSize = 14.sp)
            Text(
                "登录 / 注册",
                modifier = Modifier
                    .clip(CircleShape)
                    .background(Accent)
                    .clickable { onNeedLogin() }
                    .padding(horizontal = 56.dp, vertical = 12.dp),
                color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.SemiBold
            )
        }
        // Returning early skips everything below, including the merchant-mode setup, so those
        // remember calls run only while a user exists.
        return
    }

    // 商家模式:已开通且开关打开时进商家端;未开通则关闭开关。
    remember { MerchantModeStore.init(context) }
    // MerchantModeStore.init sits inside remember just above, so it runs on the first composition
    // of this branch and not on every recomposition; the switch is collected after it.
    val merchantMode by MerchantModeStore.on.collectAsState()
    if (merchantMode) {
        val status = u.merchant_status
        if (status == "approved") {
            // The profile page is not composed at all here. The lambda lets the merchant home turn
            // the mode off, which makes this screen fall back to the profile page.
            MerchantHomeScreen({ disableMerchantMode(context) }, onNavigate)
            return
        }
        // Keyed on the user id, so the store write happens once per user, not on every
        // recomposition. Example: status "pending" with the switch on sets the switch to false,
        // and this same pass continues to draw the profile page with the "入驻审核中" pill.
        remember(u.id) {
            MerchantModeStore.set(context, false)
        }
    }

    // Decides three things: the top pill, the avatar badge colour and the badge icon.
    val approved = u.merchant_status == "approved"
    // The gradient Box is a sibling of the scrolling Column, not inside it, so it stays fixed
    // behind the content while the page scrolls.
    Box(Modifier.fillMaxSize().background(PageBg)) {
        // 顶部渐变
        Box(
            Modifier
                .fillMaxWidth()
                .height(240.dp)
                .background(
                    Brush.verticalGradient(listOf(GradientTop, PageBg))
                )
        )

        // The status-bar inset and the side padding come after verticalScroll, so they belong to
        // the scrolled content and scroll with it.
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .statusBarsPadding()
                .padding(horizontal = 12.dp)
        ) {
            // 顶部条
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(top = 6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // An approved merchant gets a switch that turns merchant mode on, which on the
                // next recomposition shows MerchantHomeScreen. Everyone else gets a pill that goes
                // to the "merchant" route, with a label that depends on whether the status is
                // "pending".
                if (approved) {
                    TopPill(Icons.Filled.SwapHoriz, "切换商家端") { enableMerchantMode(context) }
                } else {
                    TopPill(
                        Icons.Filled.Storefront,
                        if (u.merchant_status == "pending") "入驻审核中" else "申请成为商家"
                    ) { openMerchant(onNavigate) }
                }
                // The weight-1 spacer pushes the three icons to the right edge, whatever the
                // pill's text width.
                Spacer(Modifier.weight(1f))
                TopIcon(Icons.Filled.Headphones) { openContactSupportFirst(context) }
                Spacer(Modifier.width(18.dp))
                TopIcon(Icons.Filled.Menu) { openMenu(onNavigate) }
                Spacer(Modifier.width(18.dp))
                TopIcon(Icons.Filled.Settings) { openSettings(onNavigate) }
            }

            // 用户卡
            Row(
                Modifier.fillMaxWidth().padding(top = 14.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The whole avatar box, badge included, opens the user's own "user/<id>" page.
                Box(Modifier.clickable { openUserFirst(onNavigate, u) }) {
                    // 有头像就显示图片,没有则显示占位图标
                    val a = u.avatar
                    if (a != null) {
                        AsyncImage(model = a, contentDescription = null,
                            modifier = Modifier.size(72.dp)
                                .clip(RoundedCornerShape(18.dp)),
                            contentScale = ContentScale.Crop)
                    } else {
                        Box(Modifier.size(72.dp).background(
                            Color(0xFFE5E5E5), RoundedCornerShape(18.dp)),
                            contentAlignment = Alignment.Center) {
                            Icon(Icons.Filled.Person, null,
                                modifier = Modifier.size(32.dp), tint = Color.White)
                        }
                    }
                    // The order of the checks matters: certified wins over approved. Example: a
                    // user who is both certified and approved gets the 0xFF1677FF badge with a
                    // "V", not the orange storefront badge.
                    val badgeColor = when {
                        u.merchant_certified -> Color(0xFF1677FF)
                        approved -> Color(0xFFFF7A45)
                        else -> Color(0xFF3B82F6)
                    }
                    // Aligned to BottomEnd of the 72dp avatar box, so the 20dp badge overlaps the
                    // avatar's lower-right corner.
                    Box(
                        Modifier.align(Alignment.BottomEnd).size(20.dp)
                            .background(badgeColor, CircleShape),
                        contentAlignment = Alignment.Center
                    ) {
                        if (u.merchant_certified) {
                            Text("V", color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.Black)
                        } else {
                            Icon(
                                if (approved) Icons.Filled.Storefront else Icons.Filled.Person,
                                null, modifier = Modifier.size(11.dp), tint = Color.White
                            )
                        }
                    }
                }
                Spacer(Modifier.width(14.dp))
                Column {
                    // maxLines = 1 keeps a long nickname from pushing the ID row down.
                    Text(u.nickname, fontSize = 22.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                    Spacer(Modifier.height(8.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Row(
                            Modifier
                                .clip(CircleShape)
                                .background(IdCapsuleBg)
                                .padding(start = 3.dp, top = 3.dp, end = 10.dp, bottom = 3.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text("ID", Modifier.clip(CircleShape).background(IdText)
                                .padding(horizontal = 7.dp, vertical = 1.dp),
                                color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                            Spacer(Modifier.width(5.dp))
                            Text("${u.id}", color = IdText, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                        }
                        Spacer(Modifier.width(8.dp))
                        // Shows MyStats' default growth until the loaded stats are written into
                        // statsState.
                        Text(
                            "成长值 ${stats.growth}",
                            modifier = Modifier
                                .clip(CircleShape)
                                .background(Brush.horizontalGradient(
                                    listOf(Color(0xFFFFB629), Color(0xFFFF9500))))
                                .clickable { openGrowth(onNavigate) }
                                .padding(horizontal = 11.dp, vertical = 5.dp),
                            color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.SemiBold
                        )
                    }
                }
            }

            // 统计 4 列
            Row(
                Modifier.fillMaxWidth().padding(vertical = 12.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Each StatCell takes a quarter of the row. Following, fans and moments all call
                // helpers that navigate to the same "user/<id>" route; only comments goes
                // elsewhere.
                StatCell(stats.following, "关注")   { openUserSecond(onNavigate, u) }
                StatCell(stats.fans, "粉丝")       { openUserThird(onNavigate, u) }
                StatCell(stats.moments, "动态")    { openUserFourth(onNavigate, u) }
                StatCell(stats.comments, "评论")   { openMyComments(onNavigate) }
            }

            // 「我的推广」代理行:有代理等级时显示
            agentLevel?.let { lv ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(Color.White)
                        .clickable { openAgent(onNavigate) }
                        .padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Box(
                        Modifier.size(34.dp)
                            .clip(RoundedCornerShape(10.dp))
                            .background(Brush.linearGradient(
                                listOf(Color(0xFFC8871B), Color(0xFFE0A93E)))),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(Icons.Filled.Campaign, null,
                            modifier = Modifier.size(20.dp), tint = Color.White)
                    }
                    Spacer(Modifier.width(10.dp))
                    Column {
                        Text("我的推广", color = Color.Black, fontSize = 15.sp,
                            fontWeight = FontWeight.Bold)
                        Text("人头与代发佣金 · 实时业绩",
                            color = Color(0xFF888888), fontSize = 11.sp)
                    }
                    Spacer(Modifier.weight(1f))
                    // The level text is shown as-is with a fixed suffix; the row exists only while
                    // agentLevel is non-null.
                    Text("${lv}代理",
                        modifier = Modifier.clip(CircleShape)
                            .background(Color(0xFFC8871B).copy(alpha = 0.12f))
                            .padding(horizontal = 8.dp, vertical = 3.dp),
                        color = Color(0xFFC8871B), fontSize = 11.sp,
                        fontWeight = FontWeight.ExtraBold)
                    Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, tint = Color(0xFFBBBBBB))
                }
                Spacer(Modifier.height(12.dp))
            }

            // 邀请有奖
            Row(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(Color.White)
                    .clickable { openInvite(onNavigate) }
                    .padding(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    Modifier.size(34.dp).clip(RoundedCornerShape(10.dp))
                        .background(Brush.linearGradient(
                            listOf(Color(0xFFF5222D), Color(0xFFFF7A45)))),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(Icons.Filled.CardGiftcard, null,
                        modifier = Modifier.size(20.dp), tint = Color.White)
                }
                Spacer(Modifier.width(10.dp))
                Column {
                    Text("邀请有奖", color = Color.Black, fontSize = 15.sp,
                        fontWeight = FontWeight.Bold)
                    Text("邀请朋友加入,活跃就有奖励", color = Color(0xFF888888), fontSize = 11.sp)
                }
                Spacer(Modifier.weight(1f))
                Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, tint = Color(0xFFBBBBBB))
            }
            Spacer(Modifier.height(12.dp))

            // 快捷入口:我的发布·我的收藏·我的消息·历史观看
            Row(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(Color.White)
                    .padding(vertical = 18.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Three entries navigate; the messages entry only shows a Toast pointing to the
                // message tab.
                GridEntry(R.drawable.ic_my_posts, "我的发布") { openMyPosts(onNavigate) }
                GridEntry(R.drawable.ic_my_favorites, "我的收藏") { openMyFavorites(onNavigate) }
                GridEntry(R.drawable.ic_my_messages, "我的消息") { showMessageTabHint(context) }
                GridEntry(R.drawable.ic_view_history, "历史观看") { openViewHistory(onNavigate) }
            }
            Spacer(Modifier.height(12.dp))

            // 「我的」页广告,有图才显示
            bannerUrl?.let { url ->
                AsyncImage(model = url, contentDescription = null,
                    modifier = Modifier.fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .clickable { openChannel(context, bannerTarget) },
                    contentScale = ContentScale.FillWidth)
                Spacer(Modifier.height(12.dp))
            }

            // 我的学习
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
                    .background(Color.White)
                    .clickable { openLearn(onNavigate) }
                    .padding(16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    Modifier.size(44.dp).clip(RoundedCornerShape(12.dp))
                        .background(Brush.linearGradient(
                            listOf(Color(0xFFF5222D), Color(0xFFFF7A45)))),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(Icons.Filled.Star, null,
                        modifier = Modifier.size(22.dp), tint = Color.White)
                }
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text("我的学习", fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                    Text("从字母到开口，AI 老师帮你纠发音",
                        color = Color(0xFF999999), fontSize = 12.sp)
                }
                Text("开始 ›", color = Color(0xFFBBBBBB), fontSize = 13.sp)
            }
            Spacer(Modifier.height(12.dp))

            // 我的游戏
            Column(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
                    .background(Color.White).padding(16.dp)
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("我的游戏", fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.weight(1f))
                    Text("更多 ›", modifier = Modifier.clickable { openGames(onNavigate) },
                        color = Color(0xFFBBBBBB), fontSize = 13.sp)
                }
                Spacer(Modifier.height(16.dp))
                Row(verticalAlignment = Alignment.Top) {
                    // Only the dice cell is enabled. The other three pass enabled = false with
                    // empty lambdas, so they are drawn but never respond to taps.
                    GameCell(Icons.Filled.Casino, "骰子", true) { openDice(onNavigate) }
                    GameCell(Icons.Filled.Extension, "大富翁", false) {}
                    GameCell(Icons.Filled.Extension, "酒桌扑克", false) {}
                    GameCell(Icons.Filled.Extension, "你画我猜", false) {}
                }
            }
            Spacer(Modifier.height(12.dp))

            // 其他服务
            Column(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
                    .background(Color.White).padding(16.dp)
            ) {
                Text("其他服务", fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(16.dp))
                Row(verticalAlignment = Alignment.Top) {
                    // The single cell has weight 1 and the spacer has weight 3, so the cell takes
                    // a quarter of the row and lines up with the first game column above.
                    GameCell(Icons.Filled.Headphones, "联系客服", true) { openContactSupportSecond(context) }
                    Spacer(Modifier.weight(3f))
                }
            }

            // Extra empty space at the end of the scroll content, so the last card can scroll 90dp
            // clear of the bottom.
            Spacer(Modifier.height(90.dp))
        }
    }
}

private fun MutableState<MyStats>.statsValue(
) = this.value

private fun MutableState<String>.pendingValue(
) = this.value

private fun MutableState<String?>.urlValue(
) = this.value

private fun MutableState<String>.messageValue(
) = this.value

/**
 * Opens an email composer through ACTION_SENDTO with a mailto URI. If no app handles the intent,
 * startActivity throws, and runCatching turns that into a short Toast instead of a crash.
 */
private fun contactSupport(context: android.content.Context) {
    runCatching {
        context.startActivity(
            Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@mail.example"))
        )
    }.onFailure {
        android.widget.Toast.makeText(context, "未找到邮件应用", android.widget.Toast.LENGTH_SHORT).show()
    }
}

/**
 * MyScreen shows MerchantHomeScreen while MerchantModeStore.on is true and the status is approved;
 * this and enableMerchantMode write that switch through the store.
 */
internal fun disableMerchantMode(context: android.content.Context) = MerchantModeStore.set(context, false)

internal fun enableMerchantMode(context: android.content.Context) = MerchantModeStore.set(context, true)

internal fun openMerchant(onNavigate: (String) -> Unit) = onNavigate("merchant")

/**
 * Called by the headphone icon in the top bar; openContactSupportSecond does the same for the cell
 * under other services.
 */
internal fun openContactSupportFirst(context: android.content.Context) = contactSupport(context)

internal fun openMenu(onNavigate: (String) -> Unit) = onNavigate("menu")

internal fun openSettings(onNavigate: (String) -> Unit) = onNavigate("settings")

/**
 * Routes are plain strings given to the caller's onNavigate; this one puts the numeric user id
 * into "user/<id>".
 */
internal fun openUserFirst(onNavigate: (String) -> Unit, user: AuthUser) = onNavigate("user/${user.id}")

internal fun openGrowth(onNavigate: (String) -> Unit) = onNavigate("growth")

/**
 * Same route as openUserFirst, as are openUserThird and openUserFourth.
 */
internal fun openUserSecond(onNavigate: (String) -> Unit, user: AuthUser) = onNavigate("user/${user.id}")

internal fun openUserThird(onNavigate: (String) -> Unit, user: AuthUser) = onNavigate("user/${user.id}")

internal fun openUserFourth(onNavigate: (String) -> Unit, user: AuthUser) = onNavigate("user/${user.id}")

internal fun openMyComments(onNavigate: (String) -> Unit) = onNavigate("mycomments")

internal fun openAgent(onNavigate: (String) -> Unit) = onNavigate("agent")

internal fun openInvite(onNavigate: (String) -> Unit) = onNavigate("invite")

internal fun openMyPosts(onNavigate: (String) -> Unit) = onNavigate("myposts")

internal fun openMyFavorites(onNavigate: (String) -> Unit) = onNavigate("myfavorites")

/**
 * Does not navigate; it only shows a Toast.
 */
internal fun showMessageTabHint(context: android.content.Context) = android.widget.Toast.makeText(context, "请到消息 tab 查看", android.widget.Toast.LENGTH_SHORT).show()

internal fun openViewHistory(onNavigate: (String) -> Unit) = onNavigate("viewhistory")

// A value prefixed with "url:" opens that address in a browser; anything else only shows a hint.
internal fun openChannel(context: android.content.Context, pending: String?) {
            // A null target becomes an empty string, which has no "url:" prefix and so falls
            // through to the hint Toast.
            val p = pending ?: ""
            when {
                p.startsWith("url:") -> {
                    // Example: "url:X" becomes "X", which is parsed as a Uri and opened with
                    // ACTION_VIEW.
                    val url = p.removePrefix("url:")
                    // Unlike contactSupport, a failure here is swallowed with no Toast, so a tap
                    // with no handling app does nothing visible.
                    runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
                }
                else -> android.widget.Toast.makeText(context, "频道页即将上线", android.widget.Toast.LENGTH_SHORT).show()
            }
        }

internal fun openLearn(onNavigate: (String) -> Unit) = onNavigate("learn")

internal fun openGames(onNavigate: (String) -> Unit) = onNavigate("games")

/**
 * A nested route; the games list has its own "games" route through openGames.
 */
internal fun openDice(onNavigate: (String) -> Unit) = onNavigate("games/dice")

internal fun noOpFirst() = Unit

internal fun noOpSecond() = Unit

internal fun noOpThird() = Unit

internal fun openContactSupportSecond(context: android.content.Context) = contactSupport(context)

@Composable
private fun TopPill(icon: ImageVector, text: String, onClick: () -> Unit) {
    // The whole row, icon and label together, is the tap target, with no padding added.
    Row(
        modifier = Modifier.clickable(onClick = onClick),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, modifier = Modifier.size(16.dp), tint = Color.Black.copy(.85f))
        Spacer(Modifier.width(4.dp))
        Text(
            text, color = Color.Black.copy(.85f),
            fontSize = 14.sp, fontWeight = FontWeight.Medium,
        )
    }
}

@Composable
private fun TopIcon(icon: ImageVector, onClick: () -> Unit) {
    // The clickable area is exactly the 22dp icon, because clickable comes after size.
    Icon(
        icon, null,
        modifier = Modifier.size(22.dp).clickable(onClick = onClick),
        tint = Color.Black.copy(.85f),
    )
}

@Composable
private fun RowScope.StatCell(value: Int, label: String, onClick: () -> Unit) {
    // weight(1f) comes from RowScope, so every StatCell in a row gets the same width whatever its
    // number.
    Column(
        modifier = Modifier.weight(1f).clickable(onClick = onClick).padding(vertical = 6.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The count is shown raw, with no formatting or abbreviation.
        Text(value.toString(),
            fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(5.dp))
        Text(label, color = Color.Gray, fontSize = 13.sp)
    }
}

@Composable
private fun RowScope.GridEntry(iconRes: Int, label: String, onClick: () -> Unit) {
    // Like StatCell, an equal-width column; the padding of the white card comes from the parent
    // Row.
    Column(
        Modifier
            .weight(1f)
            .clickable(onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The label doubles as the image's content description for accessibility.
        Image(painterResource(id = iconRes), label, Modifier.size(26.dp))
        Spacer(Modifier.height(9.dp))
        Text(label, color = Color.Black.copy(alpha = 0.85f), fontSize = 14.sp)
    }
}

// A game entry; greyed out and not clickable when disabled. The label is limited to one line.
@Composable
private fun RowScope.GameCell(
    icon: ImageVector,
    label: String,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // clickable(enabled = enabled) leaves the cell in the layout when disabled, so a disabled cell
    // keeps its quarter width.
    Column(
        Modifier
            .weight(1f)
            .clickable(enabled = enabled, onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(
            icon,
            null,
            Modifier.size(26.dp),
            tint = if (enabled) Accent else Color(0xFFDDDDDD),
        )
        Spacer(Modifier.height(8.dp))
        Text(
            label,
            color = if (enabled) Color.Black.copy(alpha = 0.85f) else Color(0xFFBBBBBB),
            fontSize = 13.sp,
            maxLines = 1,
        )
    }
}
