package com.lorvero.lorvero.ui.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Badge
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Key
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Smartphone
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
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
import com.lorvero.lorvero.core.AuthUser
import com.lorvero.lorvero.ui.theme.lorveroRed

// The content column of the security page, with its avatar and identity header, the account binding rows,
// the login security rows and the account deletion row.
@Composable
private fun ColumnScope.SecurityMainContent(
    userState: State<AuthUser?>,
    emailSubtitle: String?,
    onAction: (String) -> Unit,
) {
    // Order matters here: the grey background is drawn behind the whole scrolling area, and the
    // padding comes after verticalScroll, so it scrolls with the content instead of staying fixed
    // at the edges.
    Column(
        Modifier.fillMaxSize().background(Color(0xFFF5F5F5)).verticalScroll(rememberScrollState()).padding(14.dp),
    ) {
        Column(
            Modifier.fillMaxWidth().padding(vertical = 14.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // clip comes before background, so the grey placeholder is drawn as a circle; the
            // cropped avatar below fills the same 76dp circle.
            Box(
                Modifier.size(76.dp).clip(CircleShape).background(Color(0xFFE5E5E5)),
                contentAlignment = Alignment.Center,
            ) {
                // A null avatar, or no signed-in user, shows the person icon on grey instead of an
                // image.
                if (userState.value?.avatar != null) {
                    AsyncImage(
                        model = userState.value?.avatar,
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )
                } else {
                    Icon(Icons.Filled.Person, null, tint = Color.White, modifier = Modifier.size(34.dp))
                }
            }
            Spacer(Modifier.height(8.dp))
            // With no user, the nickname is empty and the ID line reads "ID：0".
            Text(userState.value?.nickname ?: "", fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            Text("ID：" + (userState.value?.id ?: 0), color = Color.Gray, fontSize = 12.5.sp)
        }
        Text(
            "账号绑定", Modifier.padding(start = 4.dp, bottom = 6.dp),
            color = Color.Gray, fontSize = 13.sp,
        )
        Column(Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(14.dp))) {
            // remember(onAction) keeps the same lambda across recompositions while onAction is
            // unchanged; a new onAction builds a new one. Each row passes a fixed string key to
            // onAction.
            secRow(Icons.Filled.Email, "邮箱绑定", emailSubtitle, remember(onAction) { { onAction("email") } })
            HorizontalDivider(Modifier.padding(start = 50.dp), color = Color(0xFFF5F5F5))
            secRow(
                Icons.Filled.Badge, "实名认证",
                if (userState.value?.realname_verified == true) "已实名" else null,
                remember(onAction) { { onAction("realname") } },
            )
        }
        Text(
            "绑定的邮箱用于登录和安全验证，请确保可正常收信。", Modifier.padding(start = 4.dp, top = 6.dp),
            color = Color(0xFFAAAAAA), fontSize = 12.sp,
        )
        Spacer(Modifier.height(16.dp))
        Text(
            "登录安全", Modifier.padding(start = 4.dp, bottom = 6.dp),
            color = Color.Gray, fontSize = 13.sp,
        )
        Column(Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(14.dp))) {
            // This subtitle is fixed and does not read the user state.
            secRow(Icons.Filled.Key, "侨聚通密码", "已设置", remember(onAction) { { onAction("password") } })
            HorizontalDivider(Modifier.padding(start = 50.dp), color = Color(0xFFF5F5F5))
            secRow(Icons.Filled.Smartphone, "登录设备管理", null, remember(onAction) { { onAction("devices") } })
        }
        Spacer(Modifier.height(16.dp))
        Column(Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(14.dp))) {
            // Built inline rather than through secRow so it can use the red tint and have no
            // subtitle. clickable sits before padding, so the padded area is tappable too.
            Row(
                Modifier.fillMaxWidth()
                    .clickable(onClick = remember(onAction) { { onAction("delete") } })
                    .padding(horizontal = 14.dp, vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Filled.Delete, null, tint = lorveroRed, modifier = Modifier.size(18.dp))
                Spacer(Modifier.size(12.dp))
                Text("删除账户", color = lorveroRed, fontSize = 15.5.sp)
            }
        }
    }
}
