// The object NotifyPermissionSheetKt below takes the default facade name of this file.
@file:JvmName("NotifyPermissionSheetFile")

package com.lorvero.lorvero.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvero.lorvero.ui.theme.LorveroRed
import androidx.compose.foundation.layout.RowScope
import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

/**
 * 通知权限引导 — 把"为什么要开通知"说明白。
 *
 * 本组件只负责 UI：onAllow 由调用方处理权限申请，
 * onLater 关闭即可。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NotifyPermissionSheet(
    onAllow: () -> Unit,
    onLater: () -> Unit
) {
    // skipPartiallyExpanded = true makes the sheet open straight to full height. A swipe-down or
    // scrim tap goes through onDismissRequest, so it counts the same as the "later" button.
    ModalBottomSheet(
        onDismissRequest = onLater,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = Color.White
    ) {
        // navigationBarsPadding keeps the bottom buttons above the system navigation bar. The 24dp
        // side padding applies to every child, including the benefit rows.
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(horizontal = 24.dp)
        ) {
            // Draws a 76dp circle filled with a diagonal gradient from LorveroRed to an orange,
            // both at 12% alpha. This gives a faint tinted badge behind the 34dp bell icon.
            Box(
                contentAlignment = Alignment.Center,
                modifier = Modifier
                    .size(76.dp)
                    .background(
                        brush = Brush.linearGradient(
                            colors = listOf(
                                LorveroRed.copy(alpha = 0.12f),
                                Color(0xFFFF7A45).copy(alpha = 0.12f)
                            )
                        ),
                        shape = CircleShape
                    )
            ) {
                // Decorative icon: contentDescription is null because the title text below carries
                // the meaning for screen readers.
                Icon(
                    Icons.Filled.NotificationsActive,
                    contentDescription = null,
                    tint = LorveroRed,
                    modifier = Modifier.size(34.dp)
                )
            }
            Spacer(Modifier.height(16.dp))
            Text(
                "重要消息，第一时间告诉你",
                fontWeight = FontWeight.Bold,
                fontSize = 19.sp
            )
            Spacer(Modifier.height(6.dp))
            Text(
                "开启通知后，这些消息不会错过",
                color = Color.Gray,
                fontSize = 13.5.sp
            )
            Spacer(Modifier.height(22.dp))

            // spacedBy(14.dp) puts 14dp between rows only, not before the first or after the last.
            // fillMaxWidth lets each row start at the left edge instead of being centred by the
            // parent column.
            Column(
                verticalArrangement = Arrangement.spacedBy(14.dp),
                modifier = Modifier.fillMaxWidth()
            ) {
                // Each row pairs one notification category with its own accent colour: red for
                // safety, blue for consulate notices and green for messages.
                BenefitRow(Icons.Filled.Shield, LorveroRed, "治安警报", "身边的抢劫、诈骗、风险区域提醒")
                BenefitRow(Icons.Filled.Description, Color(0xFF1677FF), "领馆通知", "证件、放假安排、紧急提醒")
                BenefitRow(Icons.Filled.Forum, Color(0xFF00B42A), "私信与回复", "有人联系你、评论你的发布时提醒")
            }

            Spacer(Modifier.height(26.dp))
            // onAllow is passed through unchanged, so the sheet itself never requests permission
            // or closes itself; the caller must hide it.
            Button(
                onClick = onAllow,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp),
                shape = CircleShape,
                colors = ButtonDefaults.buttonColors(containerColor = LorveroRed)
            ) { Text("去开启通知") }
            // Calls the same onLater as the dismiss gesture, so declining and swiping away cannot
            // be told apart.
            TextButton(onClick = onLater) { Text("暂不开启") }
            Spacer(Modifier.height(12.dp))
        }
    }
}

/** 本进程是否已计过一次启动。 */
private var launchCounted = false

/**
 * 通知授权的三个节点：首次启动、第二次打开、登录后，各弹一次 [NotifyPermissionSheet]；
 * 已有通知权限时不弹。去开启：Android 13+ 申请 POST_NOTIFICATIONS，更早的系统打开通知设置。
 */
@Composable
fun NotifyPromptHost(loggedIn: Boolean) {
    val context = LocalContext.current
    // A null stage means no sheet is showing; a non-null stage both selects the prompt and keeps
    // the sheet on screen.
    val stage = remember { mutableStateOf<NotifyPromptStage?>(null) }
    // The result callback is empty, so the grant decision is not read here. Notification status is
    // only re-checked the next time the effect runs.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }
    // Keyed on loggedIn, so the effect reruns when the user logs in or out. The launchCounted flag
    // stops those reruns from bumping the launch count again in the same process.
    LaunchedEffect(loggedIn) {
        if (!launchCounted) { launchCounted = true; NotifyPromptStore.bumpLaunchCount(context) }
        // Returns early if a sheet is already chosen, or if notifications are enabled. On API 33
        // and above, POST_NOTIFICATIONS must also be granted. On API 32 and below, only
        // areNotificationsEnabled is checked.
        if (stage.value != null || NotificationManagerCompat.from(context).areNotificationsEnabled() &&
            (Build.VERSION.SDK_INT < 33 || ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)
        ) return@LaunchedEffect
        val count = NotifyPromptStore.launchCount(context)
        // The first matching branch wins: AFTER_LOGIN, then SECOND_VISIT, then FIRST_LAUNCH.
        // Example: with count = 3, loggedIn false and SECOND_VISIT no longer allowed, the
        // FIRST_LAUNCH branch fails on count == 1, so stage stays null.
        stage.value = when {
            loggedIn && NotifyPromptStore.shouldPrompt(context, NotifyPromptStage.AFTER_LOGIN) -> NotifyPromptStage.AFTER_LOGIN
            count >= 2 && NotifyPromptStore.shouldPrompt(context, NotifyPromptStage.SECOND_VISIT) -> NotifyPromptStage.SECOND_VISIT
            count == 1 && NotifyPromptStore.shouldPrompt(context, NotifyPromptStage.FIRST_LAUNCH) -> NotifyPromptStage.FIRST_LAUNCH
            else -> null
        }
        // The stage is marked as used as soon as it is chosen, before the user answers. Dismissing
        // the sheet therefore still uses up that stage.
        stage.value?.let { NotifyPromptStore.markUsed(context, it) }
    }
    if (stage.value != null) {
        // Both callbacks reset stage to null before doing anything else, which removes the sheet
        // on the next recomposition.
        NotifyPermissionSheet(
            onAllow = {
                stage.value = null
                if (Build.VERSION.SDK_INT >= 33) launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
                else runCatching {
                    // Used on API 32 and below, where the app opens its notification settings page
                    // instead of a runtime request. runCatching discards any exception from
                    // startActivity, so a missing settings screen only leaves the sheet closed.
                    context.startActivity(Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName))
                }
            },
            onLater = { stage.value = null },
        )
    }
}

@Composable
private fun BenefitRow(icon: ImageVector, tint: Color, title: String, desc: String) {
    // CenterVertically keeps the icon centred against the two-line text block.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, contentDescription = null, tint = tint, modifier = Modifier.size(22.dp))
        Spacer(Modifier.width(12.dp))
        Column {
            Text(title, fontWeight = FontWeight.SemiBold, fontSize = 15.sp)
            Text(desc, color = Color.Gray, fontSize = 12.5.sp)
        }
    }
}

/**
 * The file's JvmName gives the file facade a different JVM class name. Without it, the facade
 * would take the default NotifyPermissionSheetKt and clash with this object. The two values are
 * RowScope content lambdas, the form Button and TextButton take for their content slot.
 */
object NotifyPermissionSheetKt {
    /** 确认按钮的内容 */
    val enableButtonContent: @Composable RowScope.() -> Unit = {
        Text("开启通知", fontSize = 16.sp, fontWeight = FontWeight.Bold)
    }

    /** 稍后按钮的内容 */
    val laterButtonContent: @Composable RowScope.() -> Unit = {
        Text("以后再说", color = Color.Gray, fontSize = 14.sp)
    }
}
