/*
 * Builds the publish entry screen: it loads scenes, navigation groups and form options from
 * PublishApi once, then shows a grid of shortcut icons and a grid of scene tiles. Taps go through
 * tapScene and proceed, which decide among four outcomes: a merchant gate dialog, a direction
 * sheet, a second-hand item-type sheet, or setting target. All state lives in remembered local
 * vars. Once target is non-null, the whole screen is replaced by the matching publish form until
 * that form clears target again.
 */
package com.lorvero.lorvero.ui.publish

import android.graphics.Color as AndroidColor
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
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
import androidx.compose.material.icons.filled.AccountBalance
import androidx.compose.material.icons.filled.Apartment
import androidx.compose.material.icons.filled.Autorenew
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.Flight
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.Kitchen
import androidx.compose.material.icons.filled.Restaurant
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Sell
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material.icons.filled.Smartphone
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material.icons.filled.Work
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.lorvero.lorvero.Graph
import com.lorvero.lorvero.core.AuthUser
import com.lorvero.lorvero.ui.shop.ShopPublishForm
import com.lorvero.lorvero.ui.theme.lorveroRed

/**
 * runCatching turns any failure of parseColor, such as a malformed string or a null hex, into the
 * fallback. For example, "#FF6347" yields that colour, while "abc" yields fallback.
 */
private fun parseHex(hex: String?, fallback: Color): Color =
    runCatching { Color(AndroidColor.parseColor(hex)) }.getOrDefault(fallback)

/**
 * Maps icon class strings from the server-side nav config to built-in Material icons through a
 * fixed table; any string not listed, and null, gets GridView.
 */
private fun navIcon(webClass: String?): ImageVector = when (webClass) {
    "bi-cart"            -> Icons.Filled.ShoppingCart
    "bi-car-front"       -> Icons.Filled.DirectionsCar
    "bi-house"           -> Icons.Filled.Home
    "bi-arrow-left-right"-> Icons.Filled.SwapHoriz
    "bi-briefcase"       -> Icons.Filled.Work
    "bi-phone"           -> Icons.Filled.Smartphone
    "bi-box-seam"        -> Icons.Filled.Inventory2
    "bi-tags"            -> Icons.Filled.Sell
    "bi-bank"            -> Icons.Filled.AccountBalance
    "ms-kitchen"         -> Icons.Filled.Kitchen
    "ms-restaurant"      -> Icons.Filled.Restaurant
    "ms-local_shipping"  -> Icons.Filled.Storefront
    "bi-clock"           -> Icons.Filled.Schedule
    "bi-building"        -> Icons.Filled.Apartment
    else                 -> Icons.Filled.GridView
}

/**
 * Picks a tile icon by scene slug from a fixed table; unknown or null slugs get GridView.
 */
private fun sceneIcon(slug: String?): ImageVector = when (slug) {
    "second_hand" -> Icons.Filled.Autorenew
    "product"     -> Icons.Filled.Inventory2
    "job"         -> Icons.Filled.Work
    "housing"     -> Icons.Filled.Home
    "service"     -> Icons.Filled.Build
    "viagen"      -> Icons.Filled.Flight
    else          -> Icons.Filled.GridView
}

/** 发布页：选择场景与方向后进入对应发布表单 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PublishSceneScreen(
    onClose: () -> Unit,
    onOpenMyPosts: () -> Unit,
    onOpenMerchant: () -> Unit = {}
) {
    // Captured once so the Toasts raised inside click lambdas and tapScene have a Context.
    val context = LocalContext.current
    // Collected as state so merchantApproved and the operator bar recompose whenever the signed-in
    // user or their merchant status changes.
    val user by Graph.auth.user.collectAsState()

    // Drives the scene tiles, and is also the lookup table that nav items are resolved against by
    // slug.
    var scenes by remember { mutableStateOf<List<PublishScene>>(emptyList()) }
    var nav by remember { mutableStateOf<List<PublishNavGroup>>(emptyList()) }
    var options by remember { mutableStateOf<PublishOptions?>(null) }
    // Starts true and is cleared as soon as scenes and nav have loaded, before options is fetched.
    var loading by remember { mutableStateOf(true) }
    var selected by remember { mutableStateOf<PublishScene?>(null) }        // 方向选择 sheet
    // 选定方向后停留于本页、先选子类型；非空时显示子类型选择 sheet
    var typeTarget by remember { mutableStateOf<PublishTarget?>(null) }
    var gate by remember { mutableStateOf<Pair<String, Boolean>?>(null) }   // (消息, 是否引导入驻)
    var target by remember { mutableStateOf<PublishTarget?>(null) }         // 进入发布表单

    // Keyed on Unit, so it runs once while this screen stays in composition. Each call falls back
    // on failure: scenes and nav to empty lists, options to null. Because loading is cleared
    // before options is fetched, the grids appear without waiting for it. A form opened early may
    // therefore receive null options, and the type picker gets an empty list.
    LaunchedEffect(Unit) {
        scenes = runCatching { PublishApi.scenes() }.getOrDefault(emptyList())
        nav = runCatching { PublishApi.nav() }.getOrDefault(emptyList())
        loading = false
        options = runCatching { PublishApi.options() }.getOrNull()
    }

    // Only the exact string "approved" counts; a null user or any other status is false.
    val merchantApproved = user?.merchant_status == "approved"

    // Single entry point for starting a publish. It checks the merchant gate first, then sends
    // second_hand to the item-type sheet, and sends every other scene straight to its form. For
    // example, a merchant-only direction tapped by a user whose status is "rejected" opens the
    // gate dialog with the enroll button.
    fun proceed(scene: PublishScene, direction: String) {
        if (scene.merchantOnly(direction) && !merchantApproved) {
            val st = user?.merchant_status
            // A "pending" status gets an informational message with no enroll link. Every other
            // status, including null, gets the message that offers merchant enrollment.
            gate = if (st == "pending") {
                Pair("你的商家入驻申请正在审核，通过后即可发布「${scene.name}」。", false)
            } else {
                Pair("「${scene.name}」需要完成商家入驻并通过审核后才能发布。入驻后你将拥有商家主页，可发布商品并以商家身份接待咨询。", true)
            }
            return
        }
        // Second-hand does not open a form yet; target is set later by the picker's onPick, with
        // itemType filled in.
        if (scene.slug == "second_hand") {
            // 二手：先选品类大类
            typeTarget = PublishTarget(scene, direction)
        } else {
            target = PublishTarget(scene, direction)
        }
    }

    // With zero enabled directions it only shows a toast. With exactly one, it skips the sheet and
    // calls proceed directly. With two or more, it opens the direction sheet through selected.
    fun tapScene(scene: PublishScene) {
        val enabled = scene.enabledDirections
        if (enabled.isEmpty()) {
            Toast.makeText(context, "该场景暂未开放", Toast.LENGTH_SHORT).show()
            return
        }
        if (enabled.size == 1) proceed(scene, enabled[0]) else selected = scene
    }

    // ── 子表单路由 ──
    if (target != null) {
        // 商品出售走店铺发布表单，商品求购走求购表单，其余走通用发布表单
        BackHandler { target = null }
        // Reads target into a local so the branch checks and form arguments use one fixed value,
        // even though the callbacks below set target back to null.
        val t = target!!
        // Product offers use the shop form with no shop id, and its submit only closes this
        // screen. The other two forms also clear target and then open My Posts.
        if (t.scene.slug == "product" && t.direction == "offer") {
            ShopPublishForm(shopId = null, onSubmit = { onClose() },
                onCancel = { target = null })
        } else if (t.scene.slug == "product") {
            DemandPublishFormScreen(t, options, onBack = { target = null },
                onDone = { target = null; onClose(); onOpenMyPosts() })
        } else {
            PublishFormScreen(t, options, onBack = { target = null },
                onDone = { target = null; onClose(); onOpenMyPosts() })
        }
        // Returning here keeps the grids, sheets and dialog out of composition while a form is
        // shown.
        return
    }

    // Full-screen warm gradient behind the header and both card lists.
    Box(
        Modifier.fillMaxSize().background(
            Brush.linearGradient(
                listOf(Color(0xFFFFD9C4), Color(0xFFFFF3DC), Color(0xFFFFFDF6))
            )
        ),
        contentAlignment = Alignment.TopStart
    ) {
        // statusBarsPadding keeps the top bar below the system status bar.
        Column(Modifier.fillMaxSize().statusBarsPadding()) {
            // 顶栏：关闭 / 我的发布
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // clickable comes before padding, so the whole 32dp circle is the touch target,
                // not just the inner glyph.
                Icon(Icons.Filled.Close, "关闭",
                    Modifier.size(32.dp).clip(CircleShape)
                        .background(Color.White.copy(alpha = 0.7f)).clickable(onClick = onClose).padding(7.dp),
                    tint = Color.Black.copy(alpha = 0.75f))
                Spacer(Modifier.weight(1f))
                // Closes this screen first and then opens My Posts, the same order the form
                // callbacks use.
                Row(
                    Modifier.clip(CircleShape).background(Color.White.copy(alpha = 0.7f))
                        .clickable { onClose(); onOpenMyPosts() }
                        .padding(horizontal = 12.dp, vertical = 7.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(Icons.Filled.Description, null, Modifier.size(13.dp), tint = lorveroRed)
                    Spacer(Modifier.width(5.dp))
                    Text("我的发布", fontSize = 14.sp, fontWeight = FontWeight.Medium)
                }
            }

            // 运营账号：发布身份栏
            if (user?.is_operator == true) {
                // Shown only when is_operator is exactly true; null or false users never see the
                // identity bar.
                PublishAsBar(Modifier.padding(horizontal = 16.dp).padding(bottom = 6.dp))
            }

            // The spinner covers only the scenes and nav load; options may still be loading after
            // it disappears.
            if (loading) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = lorveroRed)
                }
            } else {
                Column(
                    Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp)
                ) {
                    // 常用导航分组（4 列图标）
                    nav.forEach { group ->
                        GlassCard {
                            Text(group.title, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                            Spacer(Modifier.height(14.dp))
                            // Items are laid out four per row. For example, 6 items give rows of 4
                            // and 2.
                            group.items.chunked(4).forEach { row ->
                                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                                    row.forEach { item ->
                                        Column(
                                            Modifier.weight(1f).clickable {
                                                // The nav item's scene slug is looked up in the
                                                // loaded scenes. If it is missing, including when
                                                // scenes failed to load, a toast is shown. Otherwise
                                                // proceed runs with the item's own direction,
                                                // without the enabledDirections check that tapScene
                                                // applies.
                                                val s = scenes.firstOrNull { it.slug == item.scene }
                                                if (s != null) proceed(s, item.direction)
                                                else Toast.makeText(
                                                    context, "场景未开放", Toast.LENGTH_SHORT
                                                ).show()
                                            }.padding(vertical = 8.dp),
                                            horizontalAlignment = Alignment.CenterHorizontally
                                        ) {
                                            // The tile colour comes from item.color, with
                                            // lorveroRed as the fallback when it is absent or
                                            // unparsable.
                                            Box(
                                                Modifier.size(50.dp).clip(RoundedCornerShape(14.dp))
                                                    .background(parseHex(item.color, lorveroRed)),
                                                contentAlignment = Alignment.Center
                                            ) {
                                                // A remote icon URL takes priority; the built-in
                                                // icon from navIcon is used only when iconUrl is
                                                // null.
                                                if (item.iconUrl != null) {
                                                    AsyncImage(model = item.iconUrl, contentDescription = null,
                                                        modifier = Modifier.size(30.dp), contentScale = ContentScale.Fit)
                                                } else {
                                                    Icon(navIcon(item.icon), null, Modifier.size(24.dp),
                                                        tint = Color.White)
                                                }
                                            }
                                            Spacer(Modifier.height(7.dp))
                                            Text(item.label, fontSize = 12.sp, maxLines = 1)
                                        }
                                    }
                                    // Pads short rows with weighted spacers so their items keep a
                                    // quarter width. A row of 2 gets 2 spacers.
                                    repeat(4 - row.size) { Spacer(Modifier.weight(1f)) }
                                }
                            }
                        }
                    }

                    // 全部分类（大色块）
                    GlassCard {
                        // The heading is shown only when there are nav groups above, so a lone
                        // scene card has no title.
                        if (nav.isNotEmpty()) {
                            Text("全部分类", fontSize = 16.sp, fontWeight = FontWeight.Bold)
                            Spacer(Modifier.height(14.dp))
                        }
                        // Scenes are laid out three per row. For example, 5 scenes give rows of 3
                        // and 2, and 304 adds one spacer to the second row.
                        scenes.chunked(3).forEach { row ->
                            Row(Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(10.dp),
                                verticalAlignment = Alignment.Top) {
                                row.forEach { scene ->
                                    Column(
                                        Modifier.weight(1f).clip(RoundedCornerShape(14.dp))
                                            .background(Color.White.copy(alpha = 0.4f))
                                            .clickable { tapScene(scene) }
                                            .padding(vertical = 14.dp),
                                        horizontalAlignment = Alignment.CenterHorizontally
                                    ) {
                                        // Each gradient end falls back separately, so one bad
                                        // colour string changes only that end.
                                        Box(
                                            Modifier.size(54.dp).clip(RoundedCornerShape(16.dp))
                                                .background(Brush.linearGradient(
                                                    listOf(parseHex(scene.colorFrom, Color(0xFFFFA07A)),
                                                        parseHex(scene.colorTo, Color(0xFFFF6347)))
                                                )),
                                            contentAlignment = Alignment.Center
                                        ) {
                                            Icon(sceneIcon(scene.slug), null, Modifier.size(26.dp),
                                                tint = Color.White)
                                        }
                                        Spacer(Modifier.height(10.dp))
                                        Text(scene.name, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                                    }
                                }
                                repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
                            }
                            // Applied after every row, including the last, giving a fixed gap
                            // below the final row.
                            Spacer(Modifier.height(10.dp))
                        }
                    }
                    Spacer(Modifier.height(20.dp))
                }
            }
        }
    }

    // 多方向场景的方向选择 sheet
    selected?.let { scene ->
        ModalBottomSheet(onDismissRequest = { selected = null }, containerColor = Color.White) {
            Column(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.Top
            ) {
                Text(scene.name, fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.align(Alignment.CenterHorizontally))
                Spacer(Modifier.height(14.dp))
                // Offers only enabled directions. Clearing selected before calling proceed closes
                // this sheet, so a gate dialog, the type sheet or the form takes its place.
                scene.enabledDirections.forEach { d ->
                    Text(
                        scene.label(d), fontSize = 15.sp, fontWeight = FontWeight.Medium,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.fillMaxWidth().padding(bottom = 10.dp)
                            .clip(RoundedCornerShape(10.dp)).background(Color(0xFFF7F7F7))
                            .clickable { selected = null; proceed(scene, d) }
                            .padding(vertical = 14.dp)
                    )
                }
                Spacer(Modifier.height(20.dp))
            }
        }
    }

    // 二手：品类大类选择 sheet（同页面弹出、停留于本页）
    typeTarget?.let { t ->
        ItemTypePickerSheet(
            types = options?.itemTypes ?: emptyList(),
            onDismiss = { typeTarget = null },
            onPick = { name, id, childSlug, groupSlug ->
                typeTarget = null
                target = t.copy(itemType = ItemTypeSelection(name, id, childSlug, groupSlug))
            }
        )
    }

    // 商家入驻提示对话框
    gate?.let { (msg, needMerchant) ->
        AlertDialog(
            onDismissRequest = { gate = null },
            title = { Text(if (needMerchant) "该类目仅限商家发布" else "入驻审核中", fontSize = 16.sp) },
            text = { Text(msg, fontSize = 14.sp) },
            confirmButton = {
                if (needMerchant) {
                    // Clears the gate before navigating, so the dialog is gone if this screen
                    // stays in composition.
                    TextButton(onClick = { gate = null; onOpenMerchant() }) {
                        Text("立即入驻", color = lorveroRed)
                    }
                } else TextButton(onClick = { gate = null }) { Text("好的") }
            },
            dismissButton = if (needMerchant) {
                { TextButton(onClick = { gate = null }) { Text("取消") } }
            } else null
        )
    }
}

/** 半透明白色卡片容器 */
@Composable
private fun GlassCard(content: @Composable ColumnScope.() -> Unit) {
    // Clip comes before background so the translucent fill takes the rounded corners, and the
    // padding then insets the content inside them.
    Column(
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(Color.White.copy(alpha = 0.72f))
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        content = content
    )
}
