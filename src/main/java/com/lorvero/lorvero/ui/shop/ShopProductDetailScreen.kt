/*
 * Renders a shop product detail page that loads the product and its merchant once for each
 * productId, then shows a failure message, a loading spinner, or a scrollable body above a fixed
 * bottom bar. All screen state lives in remembered Compose state inside this function, and the
 * work in the load effect and in coroutines started by taps writes results back into that state to
 * trigger recomposition. The favorite button posts to the favorites endpoint and takes its star
 * state from the server reply, not from a local flip. The chat button gets or creates a
 * conversation, sends a product card, and then stores the conversation so a chat room is drawn
 * over the page. Tapping an image stores an image list and start index, which draws a lightbox
 * over everything after the main column.
 */
@file:Suppress("PropertyName", "ktlint:standard:function-naming")

package com.lorvero.lorvero.ui.shop

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ChatBubble
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.lorvero.lorvero.Graph
import com.lorvero.lorvero.ui.detail.ImageLightbox
import com.lorvero.lorvero.ui.messages.ChatConversation
import com.lorvero.lorvero.ui.messages.ChatRoomScreen
import com.lorvero.lorvero.ui.messages.ChatService
import com.lorvero.lorvero.ui.messages.ChatStore
import com.lorvero.lorvero.ui.theme.lorveroRed
import kotlinx.coroutines.launch
import org.json.JSONObject

// 商品详情页
//
// 顶部轮播图 + 价格 + 规格参数 + SKU + 店铺卡 + 商品详情描述 + 底栏「收藏 / 在线聊」。
// 收藏切换：POST /api/v1/favorites.php {type:"market_product"}（需登录）。
// 在线聊：getOrCreateConversation（context_type=product）→ 发商品卡 → 打开聊天室。
@Composable
fun ShopProductDetailScreen(
    productId: Int,
    onBack: () -> Unit,
    onOpenUser: (sellerUserId: Int) -> Unit,
    onNeedLogin: () -> Unit = {}
) {
    // Captured during composition so the click handlers and coroutines below can show Toasts
    // without reading a composition local.
    val context = LocalContext.current
    // This scope is tied to the composition, so favorite and chat requests started from taps are
    // cancelled once this screen leaves composition.
    val scope = rememberCoroutineScope()

    // Null means the load has not finished yet. The `when` below shows the spinner for null only
    // when `failed` is false.
    var product by remember { mutableStateOf<ShopProductDetail?>(null) }
    // Stays null if the detail call returns no merchant. The store card is then skipped, and the
    // chat button does nothing when tapped.
    var merchant by remember { mutableStateOf<ShopMerchantInfo?>(null) }
    // Only the load effect sets this flag, and it is never cleared here.
    var failed by remember { mutableStateOf(false) }
    // Seeded from the loaded product, then replaced only by the server's answer to a favorite
    // request, so a failed request leaves the star unchanged.
    var favorited by remember { mutableStateOf(false) }
    // Blocks a second chat request while one is running and dims the chat button during that time.
    var openingChat by remember { mutableStateOf(false) }
    // While this is non-null, the chat room is drawn on top of the page. Its back action sets it
    // back to null.
    var chatConversation by remember { mutableStateOf<ChatConversation?>(null) }
    // Holds the full image list and the index of the tapped image, or null when no lightbox is
    // open.
    var lightbox by remember { mutableStateOf<Pair<List<String>, Int>?>(null) }

    // Keyed on productId, so a new id cancels the running load and starts another one. The token
    // may be null when the user is not logged in, and it is passed on as it is.
    LaunchedEffect(productId) {
        // Any exception from the token lookup or the detail call ends in `failed = true`, which
        // shows the not-found text instead of the spinner.
        runCatching {
            val token = Graph.auth.validAccessToken()
            ShopManageApi.detail(productId, token)
        }.onSuccess { (p, m) ->
            product = p
            // The product and merchant come back together from one call, so both are set in the
            // same callback.
            merchant = m
            // The initial star state comes from the detail response, so a product the user already
            // saved opens with a filled star.
            favorited = p.isFavorited
        }.onFailure { failed = true }
    }

    // The status bar inset is applied here at the top. The bottom bar applies the navigation bar
    // inset separately.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFFF5F5F5))
            .statusBarsPadding()
    ) {
        // 顶栏
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp)
                .background(Color.White)
        ) {
            // The back button is aligned to the start so the title stays centered over the full
            // bar width.
            IconButton(onClick = onBack, modifier = Modifier.align(Alignment.CenterStart)) {
                Icon(
                    Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回",
                    tint = Color(0xFF1A1A1A), modifier = Modifier.size(24.dp)
                )
            }
            // The title is centered in the Box, independent of the button's width.
            Text(
                text = "商品详情", fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
                modifier = Modifier.align(Alignment.Center)
            )
        }

        // A local copy of the delegated state, so the `when` branches and lambdas below can use a
        // non-null `p` without re-reading state.
        val p = product
        // Order matters: `failed` is checked before null, because a failed load also leaves
        // `product` null.
        when {
            // Failure shows a static message with no retry; only a new productId runs the load
            // again.
            failed -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("商品不存在或已下架", color = Color.Gray, fontSize = 14.sp)
            }
            p == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = lorveroRed)
            }
            else -> {
                // `weight(1f)` gives the scroll area only the height left after the bottom bar.
                // Without it the scrolling column would take the full height and push the bar off
                // screen.
                Column(modifier = Modifier.weight(1f).verticalScroll(rememberScrollState())) {
                    // 轮播图
                    if (p.images.isNotEmpty()) {
                        // The page count is read through a lambda from the current image list. The
                        // pager is created only when there is at least one image.
                        val pager = rememberPagerState(pageCount = { p.images.size })
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(330.dp)
                                .background(Color.White)
                        ) {
                            // Each page loads its image by URL and fits it inside the 330dp box
                            // without cropping.
                            HorizontalPager(state = pager) { page ->
                                AsyncImage(
                                    model = p.images[page],
                                    contentDescription = null,
                                    contentScale = ContentScale.Fit,
                                    modifier = Modifier.fillMaxSize().clickable {
                                        // Opens the lightbox on the page that was tapped, for
                                        // example index 2 for the third image.
                                        lightbox = p.images to page
                                    }
                                )
                            }
                            // The counter appears only for two or more images. currentPage is
                            // zero-based, so the second of three images shows "2/3".
                            if (p.images.size > 1) {
                                Text(
                                    text = "${pager.currentPage + 1}/${p.images.size}",
                                    color = Color.White, fontSize = 11.sp,
                                    modifier = Modifier
                                        .align(Alignment.BottomEnd)
                                        .padding(10.dp)
                                        .background(Color.Black.copy(alpha = 0.45f), CircleShape)
                                        .padding(horizontal = 8.dp, vertical = 2.dp)
                                )
                            }
                        }
                    }

                    // 价格 + 标题
                    Column(modifier = Modifier.fillMaxWidth().background(Color.White).padding(14.dp)) {
                        Row(verticalAlignment = Alignment.Bottom) {
                            // A contact-price product shows only the negotiation text, with no
                            // price, original price or SKU prices.
                            if (p.isContactPrice) {
                                Text("面议 · 私聊询价", color = lorveroRed, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                            } else {
                                // The price is formatted to two decimals and its point replaced
                                // with a comma, so 12.5 becomes "12.50" and then "R$ 12,50" when
                                // the default locale uses a point. No thousands grouping is added.
                                Text("R$ ${"%.2f".format(p.price).replace('.', ',')}", color = lorveroRed, fontSize = 24.sp, fontWeight = FontWeight.Bold)
                                val orig = p.originalPrice
                                // The struck-through original price appears only when it exists
                                // and is strictly higher. For example, 30.0 against 25.0 shows it,
                                // while 25.0 against 25.0 hides it.
                                if (orig != null && orig > p.price) {
                                    Spacer(Modifier.width(8.dp))
                                    Text("R$ ${"%.2f".format(orig).replace('.', ',')}", color = Color(0xFFB0B6BF), fontSize = 13.sp, textDecoration = TextDecoration.LineThrough)
                                }
                            }
                            // This weighted spacer pushes the sold count to the right edge of the
                            // row.
                            Spacer(Modifier.weight(1f))
                            // The sold count is hidden at zero, so a new product shows no "已售 0".
                            if (p.saleCount > 0) Text("已售 ${p.saleCount}", color = Color(0xFFB0B6BF), fontSize = 12.sp)
                        }
                        Spacer(Modifier.height(8.dp))
                        // The primary name is always shown. The secondary name below appears only
                        // when it is non-null and non-empty.
                        Text(text = p.nameZh, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, lineHeight = 24.sp)
                        p.namePt?.takeIf { it.isNotEmpty() }?.let {
                            Spacer(Modifier.height(3.dp))
                            Text(it, color = Color.Gray, fontSize = 13.sp)
                        }
                    }

                    // 规格参数
                    val specs = buildList {
                        // Each row is a label and value pair. Model number and brand are skipped
                        // when null or empty, and pack text is skipped only when null.
                        p.modelNo?.takeIf { it.isNotEmpty() }?.let { add("型号" to it) }
                        p.packText?.let { add("装箱规格" to it) }
                        p.brand?.takeIf { it.isNotEmpty() }?.let { add("品牌" to it) }
                        // Stock is listed only for the "out_of_stock" status. Any other status
                        // adds no row.
                        if (p.stockStatus == "out_of_stock") add("库存" to "暂时缺货")
                    }
                    // The whole specs card is left out when no rows were collected.
                    if (specs.isNotEmpty()) {
                        Spacer(Modifier.height(8.dp))
                        Column(modifier = Modifier.fillMaxWidth().background(Color.White).padding(horizontal = 14.dp)) {
                            // Each pair is destructured into a fixed-width label column and a
                            // value.
                            specs.forEachIndexed { idx, (k, v) ->
                                Row(modifier = Modifier.padding(vertical = 9.dp)) {
                                    Text(k, color = Color.Gray, fontSize = 13.sp, modifier = Modifier.width(76.dp))
                                    Text(v, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                                }
                                // Dividers go only between rows, so three rows get two dividers
                                // and one row gets none.
                                if (idx < specs.size - 1) {
                                    HorizontalDivider(color = Color(0xFFF5F5F5))
                                }
                            }
                        }
                    }

                    // SKU
                    if (p.skus.isNotEmpty()) {
                        Spacer(Modifier.height(8.dp))
                        Column(modifier = Modifier.fillMaxWidth().background(Color.White).padding(14.dp)) {
                            Text("规格", color = Color.Gray, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                            Spacer(Modifier.height(8.dp))
                            // Every SKU is listed in the order given, as a rounded row with its
                            // name on the left and price and stock on the right.
                            p.skus.forEach { sku ->
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(bottom = 6.dp)
                                        .clip(RoundedCornerShape(7.dp))
                                        .background(Color(0xFFF5F6F8))
                                        .padding(horizontal = 10.dp, vertical = 7.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Text(sku.name, fontSize = 13.sp)
                                    Spacer(Modifier.weight(1f))
                                    // A SKU price is hidden for contact-price products and when it
                                    // is zero or negative. It uses the same comma formatting as
                                    // the main price.
                                    if (!p.isContactPrice && sku.price > 0) {
                                        Text("R$ ${"%.2f".format(sku.price).replace('.', ',')}", color = lorveroRed, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                                    }
                                    // Only the exact status "out_of_stock" adds the small
                                    // out-of-stock tag after the price.
                                    if (sku.stockStatus == "out_of_stock") {
                                        Spacer(Modifier.width(6.dp))
                                        Text("缺货", color = Color(0xFFB0B6BF), fontSize = 10.sp)
                                    }
                                }
                            }
                        }
                    }

                    // 店铺信息
                    merchant?.let { m ->
                        Spacer(Modifier.height(8.dp))
                        // `clickable` comes before `padding`, so the padded edges of the card also
                        // open the seller's user page through the merchant's userId.
                        Row(
                            modifier = Modifier.fillMaxWidth().background(Color.White).clickable { onOpenUser(m.userId) }.padding(14.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            val logoUrl = m.logoUrl
                            // A null or empty logo URL falls back to a grey rounded box with a
                            // storefront icon of the same 44dp size.
                            if (!logoUrl.isNullOrEmpty()) {
                                AsyncImage(model = logoUrl, contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.size(44.dp).clip(RoundedCornerShape(10.dp)))
                            } else {
                                Box(modifier = Modifier.size(44.dp).clip(RoundedCornerShape(10.dp)).background(Color(0xFFD9D9D9)), contentAlignment = Alignment.Center) {
                                    Icon(Icons.Filled.Storefront, contentDescription = null, tint = Color.White, modifier = Modifier.size(20.dp))
                                }
                            }
                            Spacer(Modifier.width(10.dp))
                            // The weighted text column takes the space between the logo and the
                            // "进店" pill, so a long name is cut off instead of pushing the pill
                            // away.
                            Column(modifier = Modifier.weight(1f)) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    // The store name is limited to one line with an ellipsis, so
                                    // the certified badge stays on the same row.
                                    Text(m.name, fontSize = 14.5.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                    // The blue "V" badge is drawn only for certified merchants.
                                    if (m.certified) {
                                        Spacer(Modifier.width(5.dp))
                                        Box(modifier = Modifier.size(15.dp).background(Color(0xFF1677FF), CircleShape), contentAlignment = Alignment.Center) {
                                            Text("V", color = Color.White, fontSize = 9.sp, fontWeight = FontWeight.Black)
                                        }
                                    }
                                }
                                // Null and empty parts are dropped before joining, so city "A" and
                                // state "B" give "A · B", city alone gives "A", and neither gives
                                // an empty string that hides the line.
                                val loc = listOfNotNull(m.city, m.state).filter { it.isNotEmpty() }.joinToString(" · ")
                                if (loc.isNotEmpty()) {
                                    Spacer(Modifier.height(3.dp))
                                    Text(loc, color = Color.Gray, fontSize = 11.5.sp)
                                }
                            }
                            // The pill is only a visual label; taps on it go to the whole row's
                            // click handler.
                            Text(
                                "进店", color = lorveroRed, fontSize = 12.sp, fontWeight = FontWeight.Medium,
                                modifier = Modifier
                                    .border(1.dp, lorveroRed.copy(alpha = 0.6f), CircleShape)
                                    .padding(horizontal = 12.dp, vertical = 5.dp)
                            )
                        }
                    }

                    // 商品详情
                    p.description?.takeIf { it.isNotEmpty() }?.let { desc ->
                        Spacer(Modifier.height(8.dp))
                        // The description card is shown only for a non-null, non-empty
                        // description.
                        Column(modifier = Modifier.fillMaxWidth().background(Color.White).padding(14.dp)) {
                            Text("商品详情", color = Color.Gray, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                            Spacer(Modifier.height(8.dp))
                            // The description is shown as plain text with a wider line height and
                            // no markup handling.
                            Text(desc, fontSize = 14.sp, lineHeight = 22.sp)
                        }
                    }
                    // Leaves a gap at the end of the scroll content so the last card does not sit
                    // directly against the bottom bar.
                    Spacer(Modifier.height(16.dp))
                }

                // 底栏：收藏 / 在线聊
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color.White)
                        .navigationBarsPadding()
                        .padding(horizontal = 14.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // The favorite control is a fixed 52dp column to the left of the chat button,
                    // which takes the remaining width.
                    Column(
                        modifier = Modifier
                            .width(52.dp)
                            .clickable {
                                // Logged-out users are sent to onNeedLogin before any request is
                                // made.
                                if (!Graph.auth.isLoggedIn) { onNeedLogin(); return@clickable }
                                scope.launch {
                                    // A null token ends the request silently, with no Toast and no
                                    // state change.
                                    val token = Graph.auth.validAccessToken() ?: return@launch
                                    runCatching {
                                        // The form carries the type and the product id as a
                                        // string. The request goes out with the current token.
                                        val res = Graph.api.postForm(
                                            "/api/v1/favorites.php",
                                            mapOf("type" to "market_product", "target_id" to productId.toString()),
                                            token
                                        )
                                        // The star follows the reply's "favorited" field, and
                                        // optBoolean gives false when that field is missing. A
                                        // reply that is not a JSON object, or a network error,
                                        // leads to the failure Toast.
                                        JSONObject(res).optBoolean("favorited")
                                    }.onSuccess { favorited = it }
                                        .onFailure { Toast.makeText(context, "操作失败，请重试", Toast.LENGTH_SHORT).show() }
                                }
                            },
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // A filled gold star when favorited, otherwise a grey outline.
                        Icon(
                            imageVector = if (favorited) Icons.Filled.Star else Icons.Filled.StarBorder,
                            contentDescription = "收藏",
                            tint = if (favorited) Color(0xFFFFB629) else Color.Gray,
                            modifier = Modifier.size(22.dp)
                        )
                        Text("收藏", color = Color.Gray, fontSize = 10.sp)
                    }
                    // The chat button fills the remaining row width. While a request is running it
                    // is dimmed and its clicks are disabled.
                    Row(
                        modifier = Modifier
                            .weight(1f)
                            .height(46.dp)
                            .clip(CircleShape)
                            .background(if (openingChat) lorveroRed.copy(alpha = 0.6f) else lorveroRed)
                            .clickable(enabled = !openingChat) {
                                // Both product and merchant are needed. Without a merchant there
                                // is no peer to chat with, so the tap is ignored.
                                val prod = product ?: return@clickable
                                val mer = merchant ?: return@clickable
                                if (!Graph.auth.isLoggedIn) { onNeedLogin(); return@clickable }
                                // Chatting with yourself is blocked by comparing the logged-in
                                // user's id with the merchant's userId.
                                if (Graph.auth.user.value?.id == mer.userId) {
                                    Toast.makeText(context, "这是你自己店铺的商品", Toast.LENGTH_SHORT).show()
                                    return@clickable
                                }
                                // Checked again inside the handler, so a tap processed before the
                                // disabled state recomposes still does nothing.
                                if (openingChat) return@clickable
                                // Set before launching, so the button is disabled for the whole
                                // request.
                                openingChat = true
                                scope.launch {
                                    // A missing token clears the busy flag before giving up.
                                    // Otherwise the button would stay disabled.
                                    val token = Graph.auth.validAccessToken() ?: run { openingChat = false; return@launch }
                                    runCatching {
                                        // The conversation is tied to this product through the
                                        // "product" source type and the product id as its
                                        // reference. The merchant's name and logo are given as the
                                        // peer's display data.
                                        val conv = ChatService.getOrCreateConversation(
                                            peerId = mer.userId,
                                            peerName = mer.name,
                                            peerAvatar = mer.logoUrl,
                                            token = token,
                                            sourceType = "product",
                                            sourceRef = prod.id.toString()
                                        )
                                        // A contact-price product sends a card with a null price.
                                        // Other products use the same "R$" comma format shown on
                                        // screen.
                                        val price = if (prod.isContactPrice) null
                                            else "R$ ${"%.2f".format(prod.price).replace('.', ',')}"
                                        // Each successful tap sends a new product card, even when
                                        // the conversation already existed. The card uses the
                                        // first image, or null when there are none.
                                        ChatService.sendListingCard(
                                            conversationId = conv.id,
                                            title = prod.nameZh,
                                            itemId = prod.id,
                                            price = price,
                                            imageUrl = prod.images.firstOrNull(),
                                            detailUrl = "${Graph.api.baseUrl}/market/product.php?id=${prod.id}",
                                            token = token
                                        )
                                        // The conversation becomes the block's result, so
                                        // onSuccess opens it. A failure in either call skips
                                        // opening the chat room.
                                        conv
                                    }.onSuccess { chatConversation = it }
                                        .onFailure { e ->
                                            Toast.makeText(context, (e as? ChatService.ChatError)?.message ?: "无法发起私信", Toast.LENGTH_SHORT).show()
                                        }
                                    // Reached after either outcome, so the button is enabled again
                                    // whether or not the chat opened.
                                    openingChat = false
                                }
                            },
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Center
                    ) {
                        Icon(Icons.Filled.ChatBubble, contentDescription = null, tint = Color.White, modifier = Modifier.size(16.dp))
                        Spacer(Modifier.width(6.dp))
                        // Contact-price products get the ask-for-price label; all others get the
                        // plain chat label.
                        Text(
                            text = if (p.isContactPrice) "私聊询价" else "在线聊",
                            color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.SemiBold
                        )
                    }
                }
            }
        }
    }

    // Drawn after the main column so the lightbox sits on top. Dismissing it clears the state and
    // removes it.
    lightbox?.let { (images, start) ->
        ImageLightbox(images = images, startIndex = start, onDismiss = { lightbox = null })
    }

    // 在线聊：商品卡已发，直接打开聊天室
    chatConversation?.let { convo ->
        ChatRoomScreen(
            conversation = convo,
            onBack = { chatConversation = null; ChatStore.notifyListRefresh() }
        )
    }
}

// Shared composable lambdas used by the product detail screen.
internal object ComposableSingletonsShopProductDetailScreenKt {
  /**
   * Holds a composable that draws the back-arrow icon at 22dp with the "返回" content description.
   */
  internal val `lambda$608387221`: @Composable () -> Unit = {
    Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "返回",
            modifier = Modifier.size(22.dp)
        )
  }
}
