package com.lorvero.lorvero.ui.merchant

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.lorvero.lorvero.Graph
import com.lorvero.lorvero.ui.shop.ShopManageScreen

private val HomeAccent = Color(0xFFE05A25)

/**
 * Seller-mode home on the profile tab: the shop's tools (products, profile, inquiries,
 * certification, team), the public shop page, and the switch back to buyer mode.
 */
@Composable
fun MerchantHomeScreen(onSwitch: () -> Unit, onNavigate: (String) -> Unit) {
    val user = Graph.auth.user.collectAsState().value
    // Which tool is open over the home: "products", "profile", "inquiries", "cert" or "team".
    val open = remember { mutableStateOf<String?>(null) }
    if (open.value == "products") {
        BackHandler { open.value = null }
        ShopManageScreen(onBack = { open.value = null })
        return
    }
    Column(Modifier.fillMaxSize().background(Color(0xFFF5F5F5)).statusBarsPadding().padding(12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Color.White).padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            AsyncImage(user?.avatar, null, modifier = Modifier.size(52.dp).clip(CircleShape).background(Color(0xFFEEEEEE)), contentScale = ContentScale.Crop)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(user?.merchant_name ?: user?.nickname ?: "", fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                Text(if (user?.merchant_certified == true) "已认证商家" else "商家", color = HomeAccent, fontSize = 12.sp)
            }
            Text("切换为买家", color = Color.Gray, fontSize = 13.sp, modifier = Modifier.clickable(onClick = onSwitch))
        }
        Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Color.White).padding(horizontal = 16.dp)) {
            HomeRow("商品管理") { open.value = "products" }
            HomeRow("店铺资料") { open.value = "profile" }
            HomeRow("咨询消息") { open.value = "inquiries" }
            HomeRow("营业执照认证") { open.value = "cert" }
            HomeRow("团队成员") { open.value = "team" }
            user?.let { u -> HomeRow("查看我的店铺") { onNavigate("user/${u.id}") } }
        }
    }
    val close = { open.value = null }
    when (open.value) {
        "profile" -> ShopProfileEditScreen(onDismiss = close)
        "inquiries" -> MerchantInquiriesScreen(onDismiss = close)
        "cert" -> MerchantCertScreen(onDismiss = close)
        "team" -> MerchantTeamScreen(onDismiss = close)
    }
}

@Composable
private fun HomeRow(label: String, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 15.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, fontSize = 15.sp, modifier = Modifier.weight(1f))
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, tint = Color(0xFFCCCCCC))
    }
}
