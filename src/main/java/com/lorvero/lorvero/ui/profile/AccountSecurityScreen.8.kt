/*
 * Builds two profile subpages in Compose. The first is a list of signed-in devices fetched from
 * SecurityApi, where any device other than the current one can be removed after a confirmation
 * dialog. The second is an account deletion form that calls SettingsApi.deleteAccount and then
 * logs out. Both pages keep their state in remembered Compose state and run network calls on a
 * coroutine scope tied to the composition. The device page refetches by bumping a counter that
 * keys its LaunchedEffect, and a successful removal feeds back into that same counter.
 */
package com.lorvero.lorvero.ui.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * Shows the first matching state: a spinner while loading, then an error notice with retry, then
 * the device list. The removal dialog is drawn outside ProfilePage whenever picked is set.
 */
@Composable
private fun DevicesPage(
    onBack: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Null means no list has been stored yet. It is not cleared when a reload starts, so the old
    // list stays in memory but is hidden behind the spinner.
    var devices by remember { mutableStateOf<List<SecurityApi.Device>?>(null) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    // Keys the LaunchedEffect below. Every increment, from reload or from either retry button,
    // cancels any running fetch and starts a new one.
    var generation by remember { mutableIntStateOf(0) }
    // Holds the device awaiting confirmation; while it is non-null the dialog is shown.
    var picked by remember { mutableStateOf<SecurityApi.Device?>(null) }
    val reload: () -> Unit = { generation++ }

    LaunchedEffect(generation) {
        // Clearing error first matters because the error branch outranks the list, so a stale
        // message would hide fresh data.
        loading = true
        error = null
        SecurityApi.devices()
            .onSuccess { devices = it }
            .onFailure { error = it.message ?: "加载失败" }
        // Reached after either outcome, so the spinner always ends. A failed fetch leaves devices
        // at its previous value.
        loading = false
    }

    ProfilePage("设备管理", onBack) {
        when {
            loading -> Box(
                modifier = Modifier.fillMaxSize().padding(32.dp),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator()
            }

            // A failed removal also lands here and replaces the whole list with the notice until
            // retry refetches.
            error != null -> DetailNotice(error!!, onRetry = { generation++ })

            else -> when (val all = devices) {
                // Covers the case where loading finished without an error but no list is held;
                // retry refetches.
                null -> DetailNotice("暂时无法读取设备信息", onRetry = { generation++ })
                else -> {
                    // An empty list shows the notice and then draws no rows, since forEachIndexed
                    // has nothing to visit.
                    if (all.isEmpty()) {
                        DetailNotice("暂时没有已登录的设备")
                    }
                    all.forEachIndexed { index, device ->
                        ListGroupCard {
                            SettingListRow(
                                title = device.name,
                                model = device.title,
                                meta = device.sub,
                                leading = {
                                    AccountAvatar(
                                        model = null,
                                        fallback = when (device.type) {
                                            // The device type picks the avatar's fallback label: a
                                            // tablet gives PAD, while a laptop and any
                                            // unrecognised type both give PC.
                                            SecurityApi.Device.TYPE_PHONE -> "PHONE"
                                            SecurityApi.Device.TYPE_TABLET -> "PAD"
                                            SecurityApi.Device.TYPE_LAPTOP -> "PC"
                                            else -> "PC"
                                        },
                                        contentDescription = device.title,
                                    )
                                },
                                trailing = when {
                                    // The current device gets a static badge instead of the
                                    // sign-out action, so nothing in its trailing slot sets
                                    // picked.
                                    device.isCurrent ->
                                        { {
                                            Box(modifier = Modifier.widthIn(max = 92.dp).wrapContentHeight().background(LeafDefaults.pressed, shapes.extraSmall).padding(horizontal = 10.dp, vertical = 4.dp)) {
                                                Text("本设备", style = extendedColors.labelLarge, color = leaf)
                                            }
                                        } }
                                    else ->
                                        { {
                                            // Only stages the device; the request is sent from the
                                            // dialog's confirm button.
                                            DeviceInlineAction("退出登录", enabled = true) { picked = device }
                                        } }
                                },
                                // 本设备不可移除
                                onClick = { if (!device.isCurrent) picked = device },
                            )
                        }
                        // Spacing goes only between cards. With three devices, indexes 0 and 1 get
                        // a spacer and index 2, the lastIndex, does not.
                        if (index < all.lastIndex) Spacer(modifier = Modifier.height(12.dp))
                    }
                }
            }
        }
    }

    // 移除所选设备前的确认
    picked?.let { device ->
        AlertDialog(
            onDismissRequest = { picked = null },
            text = { Text("确认移除 ${device.name} 吗？", fontSize = 16.sp) },
            confirmButton = {
                TextButton(
                    onClick = {
                        picked = null
                        scope.launch {
                            // picked is cleared before launching, so the dialog closes at once
                            // while the captured device still supplies the id. Success bumps
                            // generation to refetch the list; failure sets error, which shows in
                            // place of the list.
                            SecurityApi.kick(device.id)
                                .onSuccess { reload() }
                                .onFailure { error = it.message ?: "移除失败" }
                        }
                    },
                ) { Text("确定") }
            },
            dismissButton = { TextButton(onClick = { picked = null }) { Text("取消") } },
        )
    }
}

/**
 * Full-width destructive button whose clickability, colour and label all come from enabled and
 * loading. With enabled false and loading true, as DeleteAccountPage passes while deleting, it is
 * not clickable, uses the quiet background, shows the processing label and keeps the inverse text
 * colour.
 */
@Composable
private fun DeletePrimaryActionButton(
    text: String,
    loading: Boolean = false,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    Surface(
        onClick = onClick,
        enabled = enabled && !loading,
        modifier = Modifier
            .fillMaxWidth()
            .semantics {
                // Semantics always read the caller's text, even while the visible label is swapped
                // for the processing text. The processing state is reported separately as
                // stateDescription.
                contentDescription = text
                if (loading) {
                    stateDescription = "处理中"
                }
            },
        shape = FormShapes.large,
        color = if (enabled && !loading) LeafDefaults.destructive else LeafDefaults.textQuiet,
        contentColor = LeafDefaults.textInverse,
    ) {
        Box(
            modifier = Modifier.height(44.dp).fillMaxWidth().padding(horizontal = 18.dp, vertical = 10.dp),
            contentAlignment = Alignment.CenterStart,
        ) {
            // With enabled and loading both false, the text falls back to textSecondary on the
            // quiet background.
            Text(
                text = if (loading) "处理中" else text,
                style = extendedColors.labelLarge,
                color = if (enabled || loading) LeafDefaults.textInverse else extendedColors.textSecondary,
            )
        }
    }
}

/**
 * Runs the deletion flow. The checkbox unlocks the button, the button opens the confirm dialog,
 * and confirming calls SettingsApi.deleteAccount with the optional reason. A zero code then opens
 * the final logged-out dialog.
 */
@Composable
private fun DeleteAccountPage(
    onBack: () -> Unit,
    onLoggedOut: () -> Unit,
) {
    var reason by remember { mutableStateOf("") }
    var agreed by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    // True while the request is in flight. It disables the text field, the checkbox, the main
    // button and the dialog's confirm button, and swaps that confirm label for a spinner.
    var deleting by remember { mutableStateOf(false) }
    var confirming by remember { mutableStateOf(false) }
    // Nothing in this method resets it, so the final dialog stays on screen until the user
    // confirms.
    var deleted by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    ProfilePage("删除账户", onBack) {
        // Read inside the ProfilePage content so the agreement links can push the agreement route
        // with the configured URLs.
        val navigator = LocalTopLevelNavigator.current

        // 风险提示卡
        ProfileInfoCard(
            icon = ProfileIcons.Shield,
            title = "删除后将无法恢复",
            body = "删除后,您将无法继续登录此账号,部分账单明细可能无法恢复,在您的个人数据删除前,您部分个人信息会做脱敏处理",
        )

        Text("删除原因（可选）", style = extendedColors.labelLarge, color = scheme.onSurface)
        Spacer(modifier = Modifier.height(12.dp))
        // An edit that would exceed 200 characters is dropped whole rather than cut short, so
        // pasting 250 characters into an empty field leaves it empty.
        OutlinedTextField(
            value = reason,
            onValueChange = { if (it.length <= 200) reason = it },
            modifier = Modifier.fillMaxWidth().height(144.dp),
            enabled = !deleting,
            shape = shapes.large,
            label = { Text("请输入删除原因") },
            supportingText = {
                // 已输入字数 / 上限
                androidx.compose.foundation.layout.Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                ) {
                    Text("${reason.length} / 200", style = extendedColors.labelMedium, color = extendedColors.textTertiary)
                }
            },
        )

        Spacer(modifier = Modifier.height(12.dp))
        Surface(
            color = SemanticColors.warningSurface,
            contentColor = SemanticColors.onWarningSurface,
            shape = shapes.large,
        ) {
            Row(verticalAlignment = Alignment.Top, modifier = Modifier.padding(14.dp)) {
                Text(text = "!", style = extendedColors.labelLarge, color = SemanticColors.onWarningSurface)
                Spacer(modifier = Modifier.width(10.dp))
                Text(
                    text = "删除账户属于不可逆的后果,请谨慎确认操作后果",
                    style = extendedColors.bodySmall,
                    color = SemanticColors.onWarningSurface,
                    modifier = Modifier.fillMaxWidth(),
                    maxLines = 2,
                )
            }
        }

        Spacer(modifier = Modifier.height(12.dp))
        // Any change to the checkbox clears the previous error message, so an old failure
        // disappears once the user acts again.
        AgreementCheckbox(
            checked = agreed,
            enabled = !deleting,
            onCheckedChange = { agreed = it; errorMessage = null },
            prefix = "我已知晓操作后果并同意",
            links = listOf(
                AgreementLink("《用户协议》") { navigator.push(TopLevelRoute.Agreement(ClientConfig.userAgreementUrl)) },
                AgreementLink("《隐私政策》") { navigator.push(TopLevelRoute.Agreement(ClientConfig.privacyPolicyUrl)) },
            ),
        )

        errorMessage?.let {
            Spacer(modifier = Modifier.height(10.dp))
            DetailNotice(it)
        }

        Spacer(modifier = Modifier.height(16.dp))
        // Pressing only opens the confirm dialog and clears any old error; nothing is sent yet.
        DeletePrimaryActionButton(
            text = "完成",
            loading = deleting,
            enabled = agreed && !deleting,
            onClick = {
                errorMessage = null
                confirming = true
            },
        )
    }

    if (confirming) {
        AlertDialog(
            onDismissRequest = { confirming = false },
            title = { Text("彻底删除账户？") },
            text = {
                Text("该账户一旦删除， 您将无法登陆此账户，且账户上数据及账单记录无法恢复，请在确认无误后点击“确定注销”")
            },
            confirmButton = {
                TextButton(
                    enabled = !deleting,
                    onClick = {
                        deleting = true
                        scope.launch {
                            // Dismissing the dialog during the request does not cancel it. The
                            // coroutine still runs, and its result still sets the flags below.
                            val result = SettingsApi.deleteAccount(reason)
                            // Both flags are reset before the result is examined, so the dialog
                            // closes on success, on any nonzero code and on failure alike.
                            deleting = false
                            confirming = false
                            result.fold(
                                onSuccess = { code ->
                                    when (code) {
                                        // 成功:弹出删除完成提示
                                        0 -> deleted = true

                                        // Each of these two codes has its own message. Any other
                                        // nonzero code and any failed call share one generic retry
                                        // message.
                                        11372 -> errorMessage = "账号仍被空间占用，请先退出所有空间"
                                        11373 -> errorMessage = "账户余额未清零，请先清空余额"

                                        else -> errorMessage = "账户删除失败，请退出界面（非空间）重试"
                                    }
                                },
                                onFailure = { errorMessage = "账户删除失败，请退出界面（非空间）重试" },
                            )
                        }
                    },
                ) { if (deleting) CircularProgressIndicator() else Text("确定注销") }
            },
            dismissButton = { TextButton(onClick = { confirming = false }) { Text("暂不注销") } },
        )
    }

    // 删除完成后不可关闭,只能确认并退出登录
    if (deleted) {
        // onDismissRequest does nothing, so the back button and taps outside cannot close it.
        AlertDialog(
            onDismissRequest = {},
            confirmButton = {
                TextButton(
                    onClick = {
                        scope.launch {
                            // proceedLogout is awaited before onLoggedOut runs, so leaving the
                            // page happens only after the logout call returns.
                            AccountSession.proceedLogout()
                            onLoggedOut()
                        }
                    },
                ) { Text("确定") }
            },
            title = { Text("账户已删除") },
            text = { Text("您的账户已删除，请重新登录") },
        )
    }
}

/**
 * Pairs a link label with its click action for AgreementCheckbox.
 */
private class AgreementLink(
    val text: String,
    val onClick: () -> Unit,
)
