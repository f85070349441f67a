/*
 * Shows the devices signed into the account and lets the user sign out any device except the
 * current one. On first composition a LaunchedEffect fetches the list from SecurityApi and then
 * sets loaded. Tapping a non-current row, or its sign-out chip, stores that device in toKick,
 * which opens a confirmation dialog. Confirming clears toKick and calls kickDevice in the
 * remembered coroutine scope, and the device is removed from the local list only if that call
 * succeeds.
 */
package com.lorvero.lorvero.ui.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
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
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvero.lorvero.ui.theme.lorveroRed
import kotlinx.coroutines.launch

@Composable
fun DevicesPage(onBack: () -> Unit) {
    // Filled once by the fetch and afterwards only shrunk by a successful kick; it is never
    // fetched again while this page stays composed.
    var devices by remember { mutableStateOf(emptyList<SecurityApi.Device>()) }
    // Separates "still loading" from "loaded and empty", so the empty-state text does not show
    // while the request is running.
    var loaded by remember { mutableStateOf(false) }
    // A non-null value is the device waiting for confirmation, and it also decides whether the
    // dialog is shown.
    var toKick by remember { mutableStateOf<SecurityApi.Device?>(null) }
    val scope = rememberCoroutineScope()

    // The Unit key runs this once per entry into composition. A failed fetch becomes an empty list
    // and still sets loaded, so the page then shows the empty-state text.
    LaunchedEffect(Unit) {
        devices = SecurityApi.devices().getOrElse { emptyList() }
        loaded = true
    }

    if (toKick != null) {
        // Kept in a local value so the confirm lambda still has the device after toKick is set
        // back to null.
        val d = toKick!!
        AlertDialog(
            onDismissRequest = { toKick = null },
            title = { Text("踢出该设备") },
            text = { Text("确定让「${d.name}」下线？下线后该设备需要重新登录。") },
            confirmButton = {
                TextButton(onClick = {
                    toKick = null
                    // 远程下线
                    scope.launch {
                        // On failure nothing changes and no message is shown. On success every
                        // entry with the same id is filtered out.
                        SecurityApi.kickDevice(d.id).onSuccess {
                            devices = devices.filterNot { it.id == d.id }
                        }
                    }
                }) { Text("踢出", color = lorveroRed) }
            },
            dismissButton = { TextButton(onClick = { toKick = null }) { Text("取消") } },
        )
    }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        Text(
            "登录设备管理显示最近登录过您账号的设备情况。\n若发现非本人操作的设备，请及时下线并修改密码，以保障账号安全。",
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 14.dp),
            color = Color.Gray, fontSize = 13.sp, lineHeight = 19.sp,
        )

        devices.forEach { d ->
            Column(
                Modifier
                    .fillMaxWidth()
                    .clickable { if (!d.isCurrent) toKick = d }
                    .padding(horizontal = 16.dp, vertical = 14.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(d.name, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                    if (d.isCurrent) {
                        Spacer(Modifier.size(8.dp))
                        Text(
                            "本机",
                            modifier = Modifier
                                .background(Color(0xFFF0F0F0), RoundedCornerShape(4.dp))
                                .padding(horizontal = 6.dp, vertical = 2.dp),
                            fontSize = 11.sp, color = Color.Gray,
                        )
                    }
                    // Takes up the remaining width so the sign-out chip sits at the right edge.
                    Spacer(Modifier.weight(1f))
                    if (!d.isCurrent) {
                        Text(
                            "下线",
                            modifier = Modifier
                                .clip(CircleShape)
                                .background(lorveroRed.copy(alpha = 0.08f))
                                .clickable { toKick = d }
                                .padding(horizontal = 14.dp, vertical = 6.dp),
                            color = lorveroRed, fontSize = 13.sp,
                        )
                    }
                }
                Spacer(Modifier.height(4.dp))
                // For example, platform "ios" with osVersion "17.2" gives "iOS 17.2", another
                // platform gives just "17.2", and a null or empty version gives "".
                val sys = d.osVersion?.takeIf { it.isNotEmpty() }?.let {
                    val prefix = if (d.platform == "ios") "iOS " else ""
                    "$prefix$it"
                } ?: ""

                // Dropping an empty sys keeps a stray " · " from appearing, so the line reads
                // either "iOS 17.2 · 侨聚通 App" or only the app label.
                val parts = listOf(sys, "侨聚通 App").filter { it.isNotEmpty() }
                Text(parts.joinToString(" · "), color = Color.Gray, fontSize = 13.5.sp)
                d.lastActive?.let {
                    // Shown as returned, except that every hyphen becomes a dot.
                    Text(it.replace("-", "."), color = Color(0xFFBBBBBB), fontSize = 13.sp)
                }
                // The IP line is left out when the value is null or empty.
                d.ip?.takeIf { it.isNotEmpty() }?.let {
                    Text("IP $it", color = Color(0xFFBBBBBB), fontSize = 12.sp)
                }
            }
            HorizontalDivider(
                modifier = Modifier.padding(start = 16.dp),
                color = Color(0xFFF5F5F5),
            )
        }

        // Requires loaded, so nothing appears here while the fetch is still running.
        if (loaded && devices.isEmpty()) {
            Text(
                "暂无在线设备", modifier = Modifier.fillMaxWidth().padding(top = 80.dp),
                textAlign = TextAlign.Center, color = Color.Gray, fontSize = 14.sp,
            )
        }
    }
}
