/*
 * Builds the profile area's "more" page: a scrolling grey column with two white rounded cards of
 * tappable rows and a version footer, plus the full-screen About dialog that one row opens. The
 * screen collects the signed-in user from Graph.auth and the merchant mode flag from
 * MerchantModeStore as Compose state, so a change in either recomposes the merchant card. Row taps
 * only flip local remembered flags or set a document key. The dialogs and the team-join screen are
 * composed after the page while their state is set, and each clears that state on dismiss. menuRow
 * and aboutBlock supply the shared row and About-section layouts.
 */
package com.lorvero.lorvero.ui.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.PanTool
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.lorvero.lorvero.Graph
import com.lorvero.lorvero.ui.auth.LegalDocDialog
import com.lorvero.lorvero.ui.merchant.MerchantModeStore
import com.lorvero.lorvero.ui.merchant.TeamJoinScreen
import com.lorvero.lorvero.ui.theme.lorveroRed

/** 「更多」页：关于/协议/隐私/商家相关的分组白色卡片列表。*/
@Composable
fun MenuPageScreen(onBack: () -> Unit, onOpenMerchant: () -> Unit) {
    val context = LocalContext.current
    val user by Graph.auth.user.collectAsState()
    // A missing user and a null merchant_status both become "none", which falls to the else branch
    // below, so signed-out users see the join entries.
    val merchantStatus = user?.merchant_status ?: "none"

    // 弹层状态
    var showAbout by remember { mutableStateOf(false) }
    // Holds which legal document to show, and null means no dialog. The rows set it to "terms" or
    // "privacy", and the key is passed unchanged to LegalDocDialog.
    var legalDoc by remember { mutableStateOf<String?>(null) }
    var showTeamJoin by remember { mutableStateOf(false) }

    // 商家端切换状态
    remember { MerchantModeStore.init(context) }
    // MerchantModeStore.init sits inside remember on the line above, so it runs once when this
    // screen enters composition rather than on every recomposition, and it runs before this flag
    // is collected.
    val merchantOn by MerchantModeStore.on.collectAsState()

    // The version is read once per screen instance. runCatching plus the elvis turn a failed
    // package lookup or a null version name into an empty string, so the footer shows only its
    // prefix instead of the error propagating.
    val versionName = remember {
        runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionName }
            .getOrNull() ?: ""
    }

    ProfilePage(title = "更多", onBack = onBack) {
        Column(
            modifier = Modifier.fillMaxSize()
                .background(Color(0xFFF5F5F5))
                .verticalScroll(rememberScrollState())
                .padding(14.dp),
        ) {
            // 通用分组：关于 / 服务协议 / 隐私政策
            Column(
                modifier = Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(14.dp)),
            ) {
                menuRow(Icons.Filled.Info, "关于侨聚通") { showAbout = true }
                // The 48dp start inset starts the divider past the icon column (14dp padding plus
                // the 19dp icon) instead of spanning the whole card.
                HorizontalDivider(color = Color(0xFFF5F5F5), modifier = Modifier.padding(start = 48.dp))
                menuRow(Icons.Filled.Description, "服务协议") { legalDoc = "terms" }
                HorizontalDivider(color = Color(0xFFF5F5F5), modifier = Modifier.padding(start = 48.dp))
                menuRow(Icons.Filled.PanTool, "隐私政策") { legalDoc = "privacy" }
            }

            Spacer(Modifier.height(12.dp))

            // 商家分组（按 merchant_status 分岔）
            Column(
                modifier = Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(14.dp)),
            ) {
                // The card contents depend on merchantStatus. "approved" gives one mode toggle
                // row, "pending" gives one row that still opens merchant onboarding, and any other
                // value, including "none", gives two rows separated by a divider.
                when (merchantStatus) {
                    "approved" -> menuRow(
                        Icons.Filled.Storefront,
                        if (merchantOn) "切回用户端" else "切换商家端",
                    ) {
                        // The stored value is the negation of the collected flag. With merchantOn
                        // true, a tap stores false and the label flips to the switch-to-merchant
                        // text. The store write comes before onBack, so the page is left only
                        // after the mode is set.
                        MerchantModeStore.set(context, !merchantOn)
                        onBack() // 切换后返回上一页
                    }
                    "pending" -> menuRow(Icons.Filled.Storefront, "商家入驻（审核中）") { onOpenMerchant() }
                    else -> {
                        menuRow(Icons.Filled.Storefront, "商家入驻") { onOpenMerchant() }
                        HorizontalDivider(color = Color(0xFFF5F5F5), modifier = Modifier.padding(start = 48.dp))
                        // Only this branch sets showTeamJoin, so approved or pending merchants
                        // cannot reach TeamJoinScreen from this page.
                        menuRow(Icons.Filled.Storefront, "加入商家团队") { showTeamJoin = true }
                    }
                }
            }

            Spacer(Modifier.height(20.dp))
            // 版本号脚注
            Text(
                "LORVERO v$versionName",
                color = Color(0xFFBBBBBB),
                fontSize = 12.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }

    // The overlays are composed after ProfilePage so they draw over it. Each dismiss callback
    // resets that overlay's own state, which removes it on the next recomposition.
    if (showAbout) AboutAppDialog { showAbout = false }
    legalDoc?.let { LegalDocDialog(doc = it) { legalDoc = null } }
    // TeamJoinScreen is placed as a plain sibling rather than inside a Dialog, and its back action
    // only clears the flag.
    if (showTeamJoin) TeamJoinScreen(onBack = { showTeamJoin = false })
}

@Composable
private fun menuRow(icon: ImageVector, title: String, onClick: () -> Unit) {
    // clickable is applied before padding, so the ripple and touch area also cover the 14dp
    // margins.
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Both icons have null descriptions, so accessibility services read only the title text.
        Icon(icon, contentDescription = null, tint = lorveroRed, modifier = Modifier.size(19.dp))
        Spacer(Modifier.size(12.dp))
        Text(title, fontSize = 15.sp)
        // The weighted spacer takes all leftover width and pushes the chevron to the trailing edge
        // whatever the title's length.
        Spacer(Modifier.weight(1f))
        Icon(
            Icons.AutoMirrored.Filled.KeyboardArrowRight,
            contentDescription = null,
            tint = Color(0xFFCCCCCC),
            modifier = Modifier.size(18.dp),
        )
    }
}

@Composable
fun AboutAppDialog(onDismiss: () -> Unit) {
    val context = LocalContext.current
    // This uses the same lookup and empty-string fallback as the page footer, done separately so
    // the dialog does not depend on its caller.
    val versionName = remember {
        runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionName }
            .getOrNull() ?: ""
    }
    // Turning off the platform default width and filling the max size makes the dialog cover the
    // whole screen. statusBarsPadding then keeps the header below the status bar.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(Modifier.fillMaxSize().background(Color.White).statusBarsPadding()) {
            Row(Modifier.fillMaxWidth().height(48.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onDismiss) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
                }
                // The 48dp end padding mirrors the back button's width so the title centres on the
                // full row. In a 360dp row with the button taking 48dp, the text slot spans 48 to
                // 360, and trimming 48 from its end centres the text at 180.
                Text("关于侨聚通", Modifier.weight(1f).padding(end = 48.dp),
                    fontSize = 16.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
            }
            HorizontalDivider(color = Color(0xFFEEEEEE))
            Column(
                Modifier.fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(18.dp)
            ) {
                // 标题卡片
                Column(
                    Modifier.fillMaxWidth()
                        .background(
                            Brush.linearGradient(listOf(lorveroRed.copy(alpha = 0.06f), Color(0xFF722ED1).copy(alpha = 0.06f))),
                            RoundedCornerShape(16.dp),
                        )
                        .padding(vertical = 26.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text("侨聚通", color = lorveroRed, fontSize = 30.sp, fontWeight = FontWeight.Black)
                    Spacer(Modifier.height(10.dp))
                    Text("L O S E V I", color = Color.Gray, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                    Spacer(Modifier.height(10.dp))
                    Text("连接在巴西的每一位侨胞", color = Color.Gray, fontSize = 14.sp)
                }

                aboutBlock(
                    title = "我们是谁",
                    body = "侨聚通（LORVERO）是面向巴西华人社区的综合生活服务平台。我们致力于用一个 App 连接侨胞生活的方方面面——找工作、租房买房、二手交易、生活服务、批发采购、社区社交，让身在海外的每一位侨胞都能便捷地获取信息、建立联系、互相帮助。",
                )
                // body is null here, so aboutBlock skips the paragraph and renders only the bullet
                // list.
                aboutBlock(title = "平台功能", body = null, bullets = listOf(
                    "信息发布：找工作、租房·房产、二手闲置、生活服务、出货找货六大场景",
                    "侨友圈：分享动态、图片与视频，认识同城侨友",
                    "即时消息：与商家和侨友实时沟通",
                    "个人主页：展示自己，关注感兴趣的人",
                    "IP 属地展示：降低虚假信息与诈骗风险",
                ))
                aboutBlock(
                    title = "联系我们",
                    body = "如有任何问题、建议或合作意向，欢迎联系：\n邮箱：contact@service.example\n官网：https://www.service.example",
                )

                Spacer(Modifier.height(22.dp))
                Text(
                    "Versão $versionName",
                    color = Color(0xFFBBBBBB),
                    fontSize = 12.sp,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth(),
                )
                // The bottom spacer leaves room after the footer when the content is scrolled to
                // the end.
                Spacer(Modifier.height(40.dp))
            }
        }
    }
}

@Composable
private fun aboutBlock(title: String, body: String?, bullets: List<String> = emptyList()) {
    // Each block adds 22dp above itself, which also spaces the first block from the header card.
    Column(Modifier.padding(top = 22.dp)) {
        Text(title, fontSize = 16.5.sp, fontWeight = FontWeight.SemiBold)
        // A null body drops both the spacer and the text, so bullets follow the title directly
        // with their own 10dp top padding.
        if (body != null) {
            Spacer(Modifier.height(10.dp))
            Text(body, color = Color.Black.copy(alpha = 0.85f), fontSize = 14.5.sp, lineHeight = 22.sp)
        }
        bullets.forEach { b ->
            Row(Modifier.padding(top = 10.dp), verticalAlignment = Alignment.Top) {
                // Top alignment plus the 7dp offset places the 5dp dot near the middle of the
                // first 20sp line, and keeps it there when the bullet text wraps onto more lines.
                Box(
                    Modifier.padding(top = 7.dp).size(5.dp).background(lorveroRed, CircleShape)
                )
                Spacer(Modifier.size(8.dp))
                Text(b, color = Color.Black.copy(alpha = 0.8f), fontSize = 14.sp, lineHeight = 20.sp)
            }
        }
    }
}

// Shared close icon for the menu page screen.
internal object MenuPageScreenSingletons {
  /**
   * The 20dp size overrides the default icon size. The content description is what accessibility
   * services announce.
   */
  internal val `lambda$1404841521`:
    @Composable
    (() -> Unit) =
    {
        Icon(
          imageVector = Icons.Filled.Close,
          modifier = Modifier.size(20.dp),
          contentDescription = "关闭")
    }
}
