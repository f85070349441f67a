/*
 * Builds the account and security settings flow: a main page that routes to sub-pages for identity
 * verification, changing the bound email, changing the password, managing login devices and
 * deleting the account. AccountSecurityScreen keeps the selected page in state, and every sub-page
 * returns to the main page through its back callback. The password, device and delete pages can
 * also end the session by logging out and then calling onLoggedOut. Composables keep their inputs
 * in remembered MutableState objects and pass those objects to suspend functions. Those functions
 * post a JSON body with an action field through SecurityApi.post, read success and message from
 * the reply and write results back into the states. SendCodeText is the shared code-sending
 * control, with a 60-second countdown, used by the email, password and delete pages.
 */
package com.lorvero.lorvero.ui.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Badge
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Key
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Smartphone
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.lorvero.lorvero.Graph
import com.lorvero.lorvero.core.ApiClient
import com.lorvero.lorvero.core.AuthUser
import com.lorvero.lorvero.ui.auth.AuthPrimaryButton
import com.lorvero.lorvero.ui.auth.UnderlineField
import com.lorvero.lorvero.ui.theme.LorveroRed
import com.lorvero.lorvero.ui.theme.lorveroRed
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

// ── 共享：发送验证码按钮 ──────────────────────────────────────

@Composable
private fun SendCodeText(
    purpose: String,
    newEmail: String? = null,
    onSent: (String) -> Unit,
    onError: (String) -> Unit,
) {
    // Both states are kept as objects, not only as delegated vars, so they can be handed to
    // sendCode, which sets the countdown to 60 on success and clears sending when it finishes.
    val countdownState = remember { mutableIntStateOf(0) }
    val sendingState = remember { mutableStateOf(false) }
    var countdown by countdownState
    var sending by sendingState
    val scope = rememberCoroutineScope()
    // 每秒递减一次，直到倒计时归零
    LaunchedEffect(countdown) {
        // The effect is keyed on countdown, so each decrement restarts it. A value of 60 therefore
        // ticks down to 0 in about 60 seconds, and at 0 the effect does nothing.
        if (countdown > 0) { delay(1000); countdown-- }
    }
    // While a request runs, a spinner with no click handler replaces the text, so a second request
    // cannot start.
    if (sending) {
        CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
    } else {
        // During the countdown the label reads, for example, "42s" in grey and the click is
        // disabled. It returns to the red send label only when countdown reaches exactly 0.
        Text(
            if (countdown > 0) "${countdown}s" else "发送验证码",
            modifier = Modifier.clickable(enabled = countdown == 0) {
                // This is set before the coroutine starts, so the spinner replaces the clickable
                // text on the next frame, before the network call begins.
                sending = true
                scope.launch {
                    // Nothing here clears sending; sendCode clears it when the request ends.
                    sendCode(purpose, newEmail, onSent, onError, countdownState, sendingState)
                }
            }.padding(8.dp),
            color = if (countdown > 0) Color.Gray else lorveroRed,
            fontSize = 13.sp, fontWeight = FontWeight.Medium,
        )
    }
}

// ── 主导航 ────────────────────────────────────────────────────

@Composable
fun AccountSecurityScreen(onBack: () -> Unit, onLoggedOut: () -> Unit) {
    // This is plain remember state. A sub-page stays in composition only while it is selected, so
    // its remembered fields are discarded when it returns to Main, and reopening it starts with
    // empty fields.
    var page by remember { mutableStateOf(SecPage.Main) }
    when (page) {
        // SecurityMain turns the row keys into pages. All other pages go back by setting the page
        // to Main.
        SecPage.Main           -> SecurityMain(onBack) { page = it }
        SecPage.Identity       -> IdentityVerifyScreen { page = SecPage.Main }
        SecPage.ChangeEmail    -> ChangeEmailPage { page = SecPage.Main }
        // Only the three pages that can end the session receive onLoggedOut.
        SecPage.ChangePassword -> ChangePasswordPage({ page = SecPage.Main }, onLoggedOut)
        SecPage.Devices        -> DevicesPage({ page = SecPage.Main }, onLoggedOut)
        SecPage.DeleteAccount  -> DeleteAccountPage({ page = SecPage.Main }, onLoggedOut)
    }
}

/**
 * These are the pages AccountSecurityScreen can show. Main is the starting page.
 */
private enum class SecPage { Main, Identity, ChangeEmail, ChangePassword, Devices, DeleteAccount }

// Account security page: reads the signed-in user, masks the local part of the email
// (keeps the first two characters) and places the page content inside ProfilePage.
@Composable
private fun SecurityMain(onBack: () -> Unit, onOpen: (SecPage) -> Unit) {
    // The State object itself is passed on, so SecurityMainContent reads the latest user each time
    // it recomposes.
    val userState = Graph.auth.user.collectAsState()
    val user by userState
    // The masked text is recomputed only when the user's email changes.
    val email = remember(user?.email) {
        val e = user?.email
        // Example: a local part of five letters keeps its first two letters plus "***", and the
        // "@" and domain follow unchanged. A local part of two letters or fewer is kept as is.
        // With no "@", or with "@" at index 0, the whole email is shown unchanged, and a null
        // email gives an empty subtitle.
        if (e != null) { val at = e.indexOf('@'); if (at > 0) e.substring(0, at).let { if (it.length > 2) it.take(2) + "***" else it } + e.substring(at) else e } else ""
    }
    ProfilePage("账号与安全", onBack) {
        // Any key not listed, including "delete", opens the delete-account page.
        SecurityMainContent(userState, email) { key ->
            onOpen(when (key) {
                "email" -> SecPage.ChangeEmail
                "realname" -> SecPage.Identity
                "password" -> SecPage.ChangePassword
                "devices" -> SecPage.Devices
                else -> SecPage.DeleteAccount
            })
        }
    }
}

// The content column of the security page, with its avatar and identity header, the account binding rows,
// the login security rows and the account deletion row.
@Composable
private fun ColumnScope.SecurityMainContent(
    userState: State<AuthUser?>,
    emailSubtitle: String?,
    onAction: (String) -> Unit,
) {
    // The whole section list scrolls as one column on a light grey background.
    Column(
        Modifier.fillMaxSize().background(Color(0xFFF5F5F5)).verticalScroll(rememberScrollState()).padding(14.dp),
    ) {
        Column(
            Modifier.fillMaxWidth().padding(vertical = 14.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(
                Modifier.size(76.dp).clip(CircleShape).background(Color(0xFFE5E5E5)),
                contentAlignment = Alignment.Center,
            ) {
                // A non-null avatar value is loaded with AsyncImage and cropped to the circle.
                // Otherwise a white Person icon fills the grey circle.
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
            // With no signed-in user the nickname is empty and the next line shows ID 0.
            Text(userState.value?.nickname ?: "", fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            Text("ID：" + (userState.value?.id ?: 0), color = Color.Gray, fontSize = 12.5.sp)
        }
        Text(
            "账号绑定", Modifier.padding(start = 4.dp, bottom = 6.dp),
            color = Color.Gray, fontSize = 13.sp,
        )
        Column(Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(14.dp))) {
            // remember(onAction) keeps the same click lambda instance until onAction changes, so
            // the row's clickable is not given a new lambda on every recomposition.
            secRow(Icons.Filled.Email, "邮箱绑定", emailSubtitle, remember(onAction) { { onAction("email") } })
            HorizontalDivider(Modifier.padding(start = 50.dp), color = Color(0xFFF5F5F5))
            // The subtitle appears only when realname_verified is exactly true. A false or null
            // value shows no value text.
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
            // This subtitle is a fixed string and does not read any user field.
            secRow(Icons.Filled.Key, "侨聚通密码", "已设置", remember(onAction) { { onAction("password") } })
            HorizontalDivider(Modifier.padding(start = 50.dp), color = Color(0xFFF5F5F5))
            secRow(Icons.Filled.Smartphone, "登录设备管理", null, remember(onAction) { { onAction("devices") } })
        }
        Spacer(Modifier.height(16.dp))
        Column(Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(14.dp))) {
            // This row is built inline instead of through secRow, so it can use red text and an
            // icon with no trailing arrow.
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

// One settings row: icon, title, optional value on the right and a trailing arrow.
@Composable
private fun secRow(icon: ImageVector, title: String, value: String?, onClick: () -> Unit) {
    // The whole row is the click target, because clickable comes before the padding.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, modifier = Modifier.size(18.dp), tint = Color.Black.copy(alpha = 0.8f))
        Spacer(Modifier.size(12.dp))
        Text(title, fontSize = 15.5.sp)
        // The weighted spacer takes all free width, pushing the optional value and the arrow to
        // the end. A null value leaves only the arrow there.
        Spacer(Modifier.weight(1f))
        if (value != null) {
            Text(value, color = Color.Gray, fontSize = 13.5.sp)
        }
        Icon(
            Icons.AutoMirrored.Filled.KeyboardArrowRight,
            null,
            modifier = Modifier.size(18.dp),
            tint = Color(0xFFCCCCCC),
        )
    }
}

/**
 * Holds the change-email form state and passes it to ChangeEmailPageContent by position. The email
 * state holds the new address, and the state named newEmail fills the passwordState parameter, so
 * it holds the text of the password field.
 */
@Composable
private fun ChangeEmailPage(onBack: () -> Unit) {
    val user = Graph.auth.user.collectAsState()
    // Each of these states is read and written both by the content fields and by
    // changeEmailSubmit.
    val email = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    val newEmail = remember { mutableStateOf("") }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val sending = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    ProfilePage("更换绑定邮箱", onBack) {
        ChangeEmailPageContent(scope, onBack, user, email, code, errorMessage, newEmail, sending)
    }
}


/**
 * Loads the device list once when the page enters composition and shows it in DeviceList. Tapping
 * remove on a row stores that device in confirm, which opens a confirmation dialog. Confirming
 * calls revokeDevice, which either logs out or removes the row.
 */
@Composable
private fun DevicesPage(onBack: () -> Unit, onLoggedOut: () -> Unit) {
    // Starts empty and stays empty if the first load fails. The loaded flag, not the list, tells
    // whether a load succeeded; the failed flag tells whether it failed.
    val devices = remember { mutableStateOf<List<SecurityApi.Device>>(emptyList()) }
    val loaded = remember { mutableStateOf(false) }
    val failed = remember { mutableStateOf(false) }
    // A null value means no dialog is shown. A device value means that device is waiting for
    // confirmation.
    val confirm = remember { mutableStateOf<SecurityApi.Device?>(null) }
    val scope = rememberCoroutineScope()

    // A failed load keeps the current list and marks the page failed instead of loaded.
    LaunchedEffect(Unit) { runCatching { setDevices(devices, SecurityApi.devices()); setLoaded(loaded, true) }.onFailure { failed.value = true } }

    // The failure text is drawn below whatever DeviceList produced, which is the empty list when
    // the first load throws.
    ProfilePage("登录设备管理", onBack) {
        DeviceList(devices, confirm, loaded, this)
        if (failed.value) {
            Text("加载失败，请稍后重试", Modifier.padding(24.dp), color = Color.Gray, fontSize = 14.sp)
        }
    }

    // The dialog exists only while confirm holds a device. Outside taps, confirm and cancel all
    // set it back to null.
    confirm.value?.let { d ->
        AlertDialog(
            onDismissRequest = { dismissRevoke(confirm) },
            confirmButton = { RevokeConfirmButton(scope, d, onLoggedOut, confirm, devices) },
            dismissButton = { RevokeCancelButton(confirm) },
            title = { RevokeDialogTitle(d) },
            text = { Text("确定要在该设备上退出登录吗？该设备将回到登录页。") })
    }
}


/**
 * These helpers only read or set the value of the given state object. They keep reads and writes
 * of the device page state in one place.
 */
private fun devicesOf(state: MutableState<List<SecurityApi.Device>>): List<SecurityApi.Device> {
    return state.value
}

private fun isLoaded(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setLoaded(state: MutableState<Boolean>, value: Boolean) {
        state.value = value
    }

private fun revokeTargetOf(state: MutableState<SecurityApi.Device?>): SecurityApi.Device? {
    return state.value
}


/**
 * A warning line with a 5dp red dot. The 7dp top padding lines the dot up with the first line of
 * text, whose line height is 20sp.
 */
@Composable private fun warnRow(text: String) {
    Row(Modifier.padding(vertical = 5.dp), verticalAlignment = Alignment.Top) {
        Box(Modifier.padding(top = 7.dp).size(5.dp).background(lorveroRed, CircleShape))
        Spacer(Modifier.size(8.dp))
        Text(text, color = Color.Gray, fontSize = 14.sp, lineHeight = 20.sp)
    }
}

// Content of the change-email page: current email, new email, code, password and submit controls.
@Composable private fun ColumnScope.ChangeEmailPageContent(
    scope: CoroutineScope,
    onDone: () -> Unit,
    userState: State<AuthUser?>,
    emailState: MutableState<String>,
    codeState: MutableState<String>,
    messageState: MutableState<String?>,
    passwordState: MutableState<String>,
    submittingState: MutableState<Boolean>,
) {
    // These are delegated vars, so every assignment below writes through to the states owned by
    // ChangeEmailPage, the same objects changeEmailSubmit later reads.
    val user by userState
    var email by emailState
    var code by codeState
    var password by passwordState
    var submitting by submittingState
    var message by messageState

    // The lambda is remembered per scope and onDone. It still sees current input because
    // changeEmailSubmit reads the values through the state objects at call time.
    val submit: () -> Unit = remember(scope, onDone) {
        {
            // Setting this before launching disables the button immediately. changeEmailSubmit
            // clears it after success, rejection or an exception.
            submitting = true
            scope.launch {
                // An earlier message is cleared, so only the result of this request is shown.
                message = null
                changeEmailSubmit(onDone, emailState, codeState, passwordState, messageState, submittingState)
            }
        }
    }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 24.dp)) {
        Row(Modifier.padding(vertical = 14.dp)) {
            Text("当前邮箱", fontSize = 15.sp)
            Spacer(Modifier.weight(1f))
            Text(user?.email.orEmpty(), color = Color.Gray, fontSize = 14.sp)
        }
        HorizontalDivider(color = Color(0xFFF0F0F0))
        UnderlineField(email, { email = it }, "输入新邮箱地址", keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email))
        UnderlineField(
            code,
            { code = it },
            "邮箱验证码",
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        ) {
            // The trimmed new address goes into the request as new_email. A successful send shows
            // a notice, and a send error shows in the same message line used by submit.
            SendCodeText("change_email", email.trim(), onSent = { message = "验证码已发送到新邮箱" }, onError = { message = it })
        }
        // The password is sent untrimmed by changeEmailSubmit, unlike the email and the code.
        UnderlineField(password, { password = it }, "当前登录密码（身份确认）", keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password), visualTransformation = PasswordVisualTransformation())
        Text("验证码将发送到新邮箱，10 分钟内有效。", modifier = Modifier.padding(top = 8.dp), color = Color(0xFFAAAAAA), fontSize = 12.sp)
        // One message line serves code-sending notices, server rejections and network errors, all
        // in red.
        message?.let { Spacer(Modifier.height(10.dp)); Text(it, color = LorveroRed, fontSize = 13.sp) }
        Spacer(Modifier.height(24.dp))
        // Example: the button is enabled only when the email contains "@", the code and password
        // are both non-empty and no submit is running.
        AuthPrimaryButton("确认更换", !submitting && email.contains("@") && code.isNotEmpty() && password.isNotEmpty(), submitting, submit)
    }
}

@Composable
private fun ChangePasswordPage(onBack: () -> Unit, onLoggedOut: () -> Unit) {
    // confirm is a plain delegated var because only this composable reads it. The other values are
    // held as state objects so changePasswordSubmit can write them.
    val codeState = remember { mutableStateOf("") }
    val newPwState = remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    val errorState = remember { mutableStateOf<String?>(null) }
    val submittingState = remember { mutableStateOf(false) }
    val showLogoutDialogState = remember { mutableStateOf(false) }
    var code by codeState
    var newPw by newPwState
    var error by errorState
    var submitting by submittingState
    val showLogoutDialog by showLogoutDialogState
    val scope = rememberCoroutineScope()

    ProfilePage(
        title = "修改密码",
        onBack = onBack,
        content = {
            Column(
                modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 24.dp),
            ) {
                // change_password sends no new_email. A successful send clears any earlier error.
                UnderlineField(
                    value = code,
                    onChange = { code = it },
                    hint = "邮箱验证码",
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    trailing = {
                        SendCodeText("change_password", null, onSent = { error = null }, onError = { error = it })
                    },
                )
                // The hint mentions a range, but this screen only enforces the lower bound,
                // through the button's length check of at least 6.
                UnderlineField(
                    value = newPw,
                    onChange = { newPw = it },
                    hint = "新密码（6-64位）",
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    visualTransformation = PasswordVisualTransformation(),
                )
                UnderlineField(
                    value = confirm,
                    onChange = { confirm = it },
                    hint = "再次输入新密码",
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    visualTransformation = PasswordVisualTransformation(),
                )
                Text(
                    "验证码将发送到当前绑定邮箱。修改成功后所有设备需重新登录。",
                    modifier = Modifier.padding(top = 8.dp),
                    color = Color(0xFFAAAAAA),
                    fontSize = 12.sp,
                )
                error?.let {
                    Spacer(Modifier.height(10.dp))
                    Text(it, color = LorveroRed, fontSize = 13.sp)
                }
                Spacer(Modifier.height(24.dp))
                // Example: a 5-character password keeps the button disabled. A 6-character one
                // enables it once a code is entered.
                AuthPrimaryButton(
                    text = "确认修改",
                    enabled = !submitting && code.isNotEmpty() && newPw.length >= 6,
                    loading = submitting,
                    onClick = {
                        scope.launch {
                            // A mismatch is caught before submitting is set, so no request is made
                            // and the button stays enabled for another try.
                            if (newPw != confirm) { error = "两次输入的新密码不一致"; return@launch }
                            submitting = true
                            error = null
                            // On success the re-login dialog opens; the change ends every session.
                            changePasswordSubmit(codeState, newPwState, showLogoutDialogState, errorState, submittingState)
                        }
                    },
                )
            }
        }
    )

    // This is true only after changePasswordSubmit gets a success reply.
    if (showLogoutDialog) {
        // The dialog cannot be dismissed; the user has to log in again.
        AlertDialog(
            onDismissRequest = {},
            title = { Text("需要重新登录") },
            text = { Text("密码已修改，为保障安全，请重新登录。") },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch {
                        // The session is cleared before navigating, so the next screen starts with
                        // no old session.
                        changePasswordLogout(onLoggedOut)
                    }
                }) { Text("重新登录", color = LorveroRed) }
            },
        )
    }
}

// ───────────────────── 删除账户 ─────────────────────

// Page content of the delete-account page: warnings, email code field,
// acknowledgement switch and the delete button.
@Composable
private fun ColumnScope.DeleteAccountPageContent(
    code: MutableState<String>,
    error: MutableState<String?>,
    acknowledged: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    showConfirm: MutableState<Boolean>
) {
    // This column fills the page and scrolls, with the same grey background and card style as the
    // main security page.
    Column(
        modifier = Modifier.fillMaxSize().background(Color(0xFFF5F5F5)).verticalScroll(rememberScrollState()).padding(14.dp)
    ) {
        Text("删除账户前请知晓", color = Color.Gray, fontSize = 13.sp, modifier = Modifier.padding(start = 4.dp, bottom = 6.dp))
        Column(modifier = Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(14.dp)).padding(14.dp)) {
            warnRow("账号将无法登录，个人资料不再展示")
            warnRow("发布的信息、动态、聊天记录将不可恢复")
            warnRow("关注关系与粉丝将全部失效")
        }
        Spacer(Modifier.height(14.dp))
        Column(modifier = Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(14.dp)).padding(horizontal = 14.dp)) {
            // Input is reduced to digits and cut to 6 characters. Example: typing "12a34567"
            // stores "123456".
            UnderlineField(
                code.value,
                { code.value = it.filter { c -> c.isDigit() }.take(6) },
                "邮箱验证码",
                KeyboardOptions(keyboardType = KeyboardType.Number)
            ) {
                // No newEmail is passed, so the request body has no new_email key.
                SendCodeText("delete_account", onSent = { error.value = null }, onError = { error.value = it })
            }
            Row(modifier = Modifier.padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("我已知晓删除账户的后果", fontSize = 14.5.sp, modifier = Modifier.weight(1f))
                // The switch only toggles acknowledged, and the delete button needs it to be on.
                Switch(
                    checked = acknowledged.value,
                    onCheckedChange = { acknowledged.value = it },
                    colors = SwitchDefaults.colors(checkedTrackColor = lorveroRed)
                )
            }
        }
        error.value?.let { Spacer(Modifier.height(10.dp)); Text(it, color = lorveroRed, fontSize = 13.sp, modifier = Modifier.padding(start = 4.dp)) }
        Spacer(Modifier.height(20.dp))
        // Tapping only opens the confirmation dialog. The request is sent from that dialog's
        // confirm button.
        AuthPrimaryButton(
            text = "永久删除账户",
            enabled = acknowledged.value && code.value.isNotEmpty() && !loading.value,
            loading = loading.value,
            onClick = {
                showConfirm.value = true
            }
        )
    }
}

/**
 * Requests a verification code for the given purpose. On success it starts the 60-second
 * countdown, and on a rejection or exception it passes a message to onError.
 */
private suspend fun sendCode(
    purpose: String,
    newEmail: String?,
    onSent: (String) -> Unit,
    onError: (String) -> Unit,
    countdown: MutableIntState,
    sending: MutableState<Boolean>
) {
    // Any exception thrown inside, whether from the request or from reading the reply, becomes the
    // same network error message.
    runCatching {
        val body = JSONObject().put("action", "send_code").put("purpose", purpose)
        // The key is added only when newEmail is non-null, so only the change-email caller sends
        // it.
        if (newEmail != null) body.put("new_email", newEmail)
        val res = SecurityApi.post(body)
        if (res.optBoolean("success")) {
            // Setting this to 60 changes the key of the LaunchedEffect in SendCodeText, which
            // starts the countdown.
            countdown.intValue = 60
            // onSent receives the reply's sent_to field, but all three callers here ignore the
            // argument.
            onSent(res.optString("sent_to"))
        } else onError(res.optString("message", "发送失败"))
    }.onFailure { onError("网络错误，请重试") }
    // This sits outside runCatching, so the spinner is cleared after success, rejection or an
    // exception.
    sending.value = false
}

/**
 * Submits the email change. On success it updates the stored auth email and calls onBack.
 * Otherwise it puts the server message, or a fallback, into notice.
 */
internal suspend fun changeEmailSubmit(
    onBack: () -> Unit,
    newEmail: MutableState<String>,
    code: MutableState<String>,
    password: MutableState<String>,
    notice: MutableState<String?>,
    submitting: MutableState<Boolean>,
) {
    runCatching {
        val resp = SecurityApi.post(
            JSONObject()
                .put("action", "change_email")
                .put("new_email", newEmail.value.trim())
                .put("code", code.value.trim())
                .put("password", password.value)
        )
        if (resp.optBoolean("success")) {
            // The email returned by the server is preferred, with the trimmed input as the
            // fallback when the reply has no email. onBack then returns to the main page.
            Graph.auth.applyEmailUpdate(resp.optString("email", newEmail.value.trim()))
            onBack()
        } else {
            notice.value = resp.optString("message", "操作失败")
        }
    }.onFailure { notice.value = "网络错误，请重试" }
    // This is reset on every path, which re-enables the submit button.
    submitting.value = false
}

/**
 * Sends the trimmed code and the untrimmed new password. A success reply only raises the re-login
 * dialog, and the session is ended later by changePasswordLogout.
 */
internal suspend fun changePasswordSubmit(
    code: MutableState<String>,
    newPassword: MutableState<String>,
    showSuccess: MutableState<Boolean>,
    notice: MutableState<String?>,
    submitting: MutableState<Boolean>,
) {
    runCatching {
        val resp = SecurityApi.post(
            JSONObject()
                .put("action", "change_password")
                .put("code", code.value.trim())
                .put("new_password", newPassword.value)
        )
        // On success the error line is left as it is, and the non-dismissible dialog takes over
        // the screen.
        if (resp.optBoolean("success")) showSuccess.value = true
        else notice.value = resp.optString("message", "操作失败")
    }.onFailure { notice.value = "网络错误，请重试" }
    submitting.value = false
}

/**
 * Waits for logout to finish before calling onLoggedOut.
 */
internal suspend fun changePasswordLogout(onLoggedOut: () -> Unit) {
    Graph.auth.logout()
    onLoggedOut()
}

/**
 * Works like changePasswordSubmit but sends only the trimmed code. A success reply sets
 * showDeleted, which opens the final dialog.
 */
internal suspend fun deleteAccountSubmit(
    code: MutableState<String>,
    showDeleted: MutableState<Boolean>,
    notice: MutableState<String?>,
    submitting: MutableState<Boolean>,
) {
    runCatching {
        val resp = SecurityApi.post(
            JSONObject()
                .put("action", "delete_account")
                .put("code", code.value.trim())
        )
        // The code field is not cleared on either path. A rejection leaves it in place for a
        // retry.
        if (resp.optBoolean("success")) showDeleted.value = true
        else notice.value = resp.optString("message", "操作失败")
    }.onFailure { notice.value = "网络错误，请重试" }
    submitting.value = false
}

/**
 * Follows the same order as changePasswordLogout: the session is cleared first, then the caller
 * navigates away.
 */
internal suspend fun deleteAccountLogout(onLoggedOut: () -> Unit) {
    Graph.auth.logout()
    onLoggedOut()
}

/**
 * Revokes one device session. Removing the current device logs this app out, and removing any
 * other device drops its row from the list.
 */
private suspend fun revokeDevice(
    device: SecurityApi.Device,
    onLoggedOut: () -> Unit,
    devices: MutableState<List<SecurityApi.Device>>
) {
    // Only a success reply changes state. A rejection or an exception leaves the list as it was
    // and shows no message.
    runCatching {
        val body = JSONObject().put("action", "revoke_device").put("device_id", device.deviceId)
        val res = SecurityApi.post(body)
        if (res.optBoolean("success")) {
            // The filter removes every entry whose deviceId matches, so the list updates without
            // reloading it from the server.
            if (device.isCurrent) { Graph.auth.logout(); onLoggedOut() }
            else devices.value = devices.value.filter { it.deviceId != device.deviceId }
        }
    }
}

/** 删除账户：邮箱验证码 + 知晓开关 → 确认弹窗 → 删除 → 不可关闭的完成弹窗 → 退出登录。 */
@Composable
private fun DeleteAccountPage(onBack: () -> Unit, onLoggedOut: () -> Unit) {
    // The page owns all its state. DeleteAccountPageContent edits the form fields, and the two
    // dialogs below are driven by showConfirm and showDeleted.
    val scope = rememberCoroutineScope()
    val code = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    val acknowledged = remember { mutableStateOf(false) }
    val loading = remember { mutableStateOf(false) }
    val showConfirm = remember { mutableStateOf(false) }
    val showDeleted = remember { mutableStateOf(false) }
    ProfilePage("删除账户", onBack) {
        DeleteAccountPageContent(code, error, acknowledged, loading, showConfirm)
    }
    // Dismissing by tapping outside or pressing cancel only hides the dialog. The code and the
    // switch keep their values.
    if (showConfirm.value) {
        AlertDialog(
            onDismissRequest = { showConfirm.value = false },
            title = AccountSecurityScreenSingletons.`lambda$-2108288371`,
            text = AccountSecurityScreenSingletons.`lambda$-1028746324`,
            confirmButton = {
                TextButton(onClick = {
                    showConfirm.value = false
                    loading.value = true
                    scope.launch { deleteAccountSubmit(code, showDeleted, error, loading) }
                }, content = AccountSecurityScreenSingletons.`lambda$1755834164`)
            },
            dismissButton = {
                TextButton(onClick = { showConfirm.value = false }, content = AccountSecurityScreenSingletons.`lambda$-380049038`)
            },
        )
    }
    // This dialog ignores dismiss requests, so its one button, which logs out and then calls
    // onLoggedOut, is the only way out.
    if (showDeleted.value) {
        AlertDialog(
            onDismissRequest = {},
            title = AccountSecurityScreenSingletons.`lambda$1305459204`,
            text = AccountSecurityScreenSingletons.`lambda$-636719261`,
            confirmButton = {
                TextButton(onClick = { scope.launch { deleteAccountLogout(onLoggedOut) } },
                    content = AccountSecurityScreenSingletons.`lambda$-419495701`)
            },
        )
    }
}

/**
 * Replaces the whole list. DevicesPage calls it before setLoaded, so a load that throws sets
 * neither value.
 */
private fun setDevices(state: MutableState<List<SecurityApi.Device>>, list: List<SecurityApi.Device>) {
    state.value = list
}

/** 设备列表：名称、"本机"标记、系统 / IP / 最近活跃；点非本机的"移除"弹确认。 */
@Composable
private fun DeviceList(
    devices: MutableState<List<SecurityApi.Device>>,
    confirm: MutableState<SecurityApi.Device?>,
    loaded: MutableState<Boolean>,
    column: ColumnScope,
) = with(column) {
    // The empty text needs a successful load. Before the load finishes, or after it fails, an
    // empty list shows nothing here.
    if (isLoaded(loaded) && devicesOf(devices).isEmpty()) {
        Text("暂无登录设备", Modifier.padding(24.dp), color = Color.Gray, fontSize = 14.sp)
    }
    // The device rows scroll on their own. Each row adds 1dp of top padding before the white
    // background, which leaves a thin gap between rows.
    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState())) {
        devicesOf(devices).forEach { d ->
            Row(Modifier.fillMaxWidth().padding(top = 1.dp).background(Color.White).padding(horizontal = 16.dp, vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(d.name, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                        if (d.isCurrent) Text("本机", Modifier.padding(start = 8.dp)
                            .background(Color(0xFFF0F0F0), RoundedCornerShape(4.dp)).padding(horizontal = 6.dp, vertical = 2.dp),
                            fontSize = 11.sp, color = Color.Gray)
                    }
                    // Null parts are dropped and the rest are joined with " · ". Example: platform
                    // "ios" with osVersion "17" gives "iOS 17". A non-iOS platform shows osVersion
                    // if present, or otherwise the platform name. A lastActive of "-" is shown as
                    // ".".
                    val os = listOfNotNull(
                        d.platform?.let { if (it == "ios") "iOS ${d.osVersion.orEmpty()}" else d.osVersion ?: it },
                        d.ip, d.lastActive?.let { if (it == "-") "." else it },
                    )
                    Text(os.joinToString(" · "), color = Color.Gray, fontSize = 12.sp)
                }
                // Every row has this action, including the one marked as the current device.
                // Revoking that one logs out through revokeDevice.
                Text("移除", Modifier.clickable { confirm.value = d }.padding(8.dp), color = lorveroRed, fontSize = 13.sp)
            }
        }
    }
}

/**
 * Setting the target to null closes the revoke dialog.
 */
private fun dismissRevoke(confirm: MutableState<SecurityApi.Device?>) {
    confirm.value = null
}

@Composable
private fun RevokeConfirmButton(
    scope: CoroutineScope, d: SecurityApi.Device, onLoggedOut: () -> Unit,
    confirm: MutableState<SecurityApi.Device?>, devices: MutableState<List<SecurityApi.Device>>,
) {
    // The target is cleared before the coroutine starts, so the dialog closes without waiting for
    // the request.
    TextButton(onClick = {
        confirm.value = null
        scope.launch { revokeDevice(d, onLoggedOut, devices) }
    }, content = AccountSecurityScreenSingletons.`lambda$1473104101`)
}

@Composable
private fun RevokeCancelButton(confirm: MutableState<SecurityApi.Device?>) {
    // Cancel only clears the target and sends no request.
    TextButton(onClick = { confirm.value = null }, content = AccountSecurityScreenSingletons.`lambda$1492645223`)
}

@Composable
private fun RevokeDialogTitle(d: SecurityApi.Device) {
    // The title names the device inside corner brackets.
    Text("移除「${d.name}」？", fontSize = 16.sp)
}



// Shared dialog texts and buttons for the account security screen.
internal object AccountSecurityScreenSingletons {
  /**
   * Each lambda lives in a val of an object, so it is built once and the same instance is passed
   * on every recomposition. Labels for confirming actions use lorveroRed.
   */
  internal val `lambda$792908941`:
    @Composable
    (RowScope.() -> Unit) =
    {
        Text(color = lorveroRed, text = "重新登录")
    }

  /**
   * Title text at 16sp. The titles below use 16sp and the body texts use 14sp.
   */
  internal val `lambda$1264194644`:
    @Composable
    (() -> Unit) =
    {
        Text(text = "密码修改成功", fontSize = 16.sp)
    }

  internal val `lambda$370259733`:
    @Composable
    (() -> Unit) =
    {
        Text(text = "所有设备已退出登录，请使用新密码重新登录。", fontSize = 14.sp)
    }

  /**
   * Red confirm label used by RevokeConfirmButton.
   */
  internal val `lambda$1473104101`:
    @Composable
    (RowScope.() -> Unit) =
    {
        Text(color = lorveroRed, text = "移除")
    }

  /**
   * Grey cancel label used by RevokeCancelButton.
   */
  internal val `lambda$1492645223`:
    @Composable
    (RowScope.() -> Unit) =
    {
        Text(color = Color.Gray, text = "取消")
    }

  internal val `lambda$159123309`:
    @Composable
    (() -> Unit) =
    {
        Text(text = "移除后，账号在该设备将被登出。", fontSize = 14.sp)
    }

  /**
   * Red label for the confirm button of the delete dialog, which starts deleteAccountSubmit.
   */
  internal val `lambda$1755834164`:
    @Composable
    (RowScope.() -> Unit) =
    {
        Text(color = lorveroRed, text = "删除")
    }

  /**
   * Grey cancel label for the delete confirmation dialog.
   */
  internal val `lambda$-380049038`:
    @Composable
    (RowScope.() -> Unit) =
    {
        Text(color = Color.Gray, text = "取消")
    }

  /**
   * Title and body, the next value, of the delete confirmation dialog.
   */
  internal val `lambda$-2108288371`:
    @Composable
    (() -> Unit) =
    {
        Text(text = "确认永久删除账户？", fontSize = 16.sp)
    }

  internal val `lambda$-1028746324`:
    @Composable
    (() -> Unit) =
    {
        Text(text = "该操作不可恢复。", fontSize = 14.sp)
    }

  /**
   * Title and body, the next value, of the non-dismissible dialog shown after a successful delete.
   */
  internal val `lambda$1305459204`:
    @Composable
    (() -> Unit) =
    {
        Text(text = "账户已删除", fontSize = 16.sp)
    }

  internal val `lambda$-636719261`:
    @Composable
    (() -> Unit) =
    {
        Text(text = "感谢你使用侨聚通。", fontSize = 14.sp)
    }

  /**
   * Label of the only button in the final delete dialog. Its click runs deleteAccountLogout.
   */
  internal val `lambda$-419495701`:
    @Composable
    (RowScope.() -> Unit) =
    {
        Text(color = lorveroRed, text = "好的")
    }
}
