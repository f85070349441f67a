/*
 * Shows a sign-in screen with an email and password form and a Google option, and can swap itself
 * for a registration or password-reset screen. Which screen shows is decided by remembered boolean
 * flags, checked through early returns. A private SharedPreferences file keeps a remember-login
 * flag and saved credentials. That file is read once on first composition and written only after a
 * successful password login, or cleared when the toggle is switched off. Both login paths run in
 * the composition's coroutine scope, set `loading` to block a second attempt, show an error
 * message on failure, and call `onDone` on success. The bottom sheet and dialogs are composed
 * after the main column so that they draw over it.
 */
package com.lorvero.lorvero.ui.auth

import android.content.Context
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvero.lorvero.Graph
import com.lorvero.lorvero.core.ApiClient
import com.lorvero.lorvero.core.GoogleSignInHelper
import com.lorvero.lorvero.ui.theme.lorveroRed
import kotlinx.coroutines.launch

/**
 * Name of the preferences file that holds the keys `remember_login`, `saved_email` and
 * `saved_password` read and written below.
 */
private const val PREFS = "login_prefs"

/**
 * `onDone` runs on the close button, after either successful login, and after a registration that
 * returns non-merchant; `onOpenMerchantApply` runs only when registration reports `merchant =
 * true`, and does nothing by default.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LoginScreen(onDone: () -> Unit, onOpenMerchantApply: () -> Unit = {}) {
    val ctx = LocalContext.current
    // Wrapped in `remember` so the preferences object is looked up once, not on every
    // recomposition.
    val prefs = remember { ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE) }
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var agreed by remember { mutableStateOf(false) }
    // The checkbox starts in the stored state, so a user who chose to be remembered sees it
    // already ticked.
    var rememberLogin by remember { mutableStateOf(prefs.getBoolean("remember_login", false)) }
    var passwordVisible by remember { mutableStateOf(false) }
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var showMore by remember { mutableStateOf(false) }
    var showRegister by remember { mutableStateOf(false) }
    var showForgot by remember { mutableStateOf(false) }
    var showHelp by remember { mutableStateOf(false) }
    // A non-null value names the document that `LegalDocDialog` should show; setting it back to
    // null closes the dialog.
    var legalDoc by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // 记住密码时仅预填邮箱与密码（只在首次组合时执行）
    remember {
        // Setting the state inside an unkeyed `remember` means the prefill runs once; writing it
        // directly in the body would overwrite the user's typing on every recomposition.
        if (prefs.getBoolean("remember_login", false)) {
            email = prefs.getString("saved_email", "") ?: ""
            password = prefs.getString("saved_password", "") ?: ""
        }
        // The value is never read and only gives `remember` something to cache.
        true
    }

    // 注册分流：选择客户直接返回；选择商家进入入驻申请
    if (showRegister) {
        // Every `remember` call above sits before this return, so the form state survives while
        // the subscreen is shown. State created further down, such as the scroll position, starts
        // fresh when the form comes back.
        RegisterScreen(
            onBack = { showRegister = false },
            onDone = { merchant ->
                showRegister = false
                if (merchant) onOpenMerchantApply() else onDone()
            },
        )
        return
    }
    // 忘记密码
    if (showForgot) {
        // After a reset, the account email is copied into the form and the old password is
        // cleared, so the user has to type the new one.
        ForgotPasswordScreen(
            onBack = { showForgot = false },
            onReset = { accountEmail ->
                showForgot = false
                email = accountEmail
                password = ""
            },
        )
        return
    }

    // For example, with `agreed` true, "a@b" and password "x", this gives true; "ab" gives false
    // because the email check only looks for an '@'.
    val canSubmit = agreed && !loading && email.contains("@") && password.isNotEmpty()

    Column(
        Modifier
            .fillMaxSize()
            .background(Color.White)
            .statusBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // 顶部：关闭
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Closing uses the same `onDone` callback as a successful login, so the caller cannot
            // tell the two apart.
            IconButton(onClick = onDone) { Icon(Icons.Filled.Close, "关闭") }
            Spacer(Modifier.weight(1f))
            Text(
                "更多",
                fontSize = 16.sp,
                modifier = Modifier
                    .clickable { showMore = true }
                    .padding(8.dp),
            )
        }

        // `weight(1f)` gives this scrolling area all leftover height, which keeps the
        // forgot-password link below pinned to the bottom.
        Column(
            Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(40.dp))
            // 品牌区
            AuthLogo()
            Spacer(Modifier.height(52.dp))

            // 表单
            Column(Modifier.padding(horizontal = 32.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start) {
                UnderlineField(
                    value = email,
                    onChange = { email = it },
                    hint = "请输入邮箱",
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                    fontSize = 18,
                )
                UnderlineField(
                    value = password,
                    onChange = { password = it },
                    hint = "请输入密码",
                    visualTransformation = if (passwordVisible) VisualTransformation.None else PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    fontSize = 18,
                    trailing = {
                        IconButton(onClick = { passwordVisible = !passwordVisible }) {
                            Icon(
                                if (passwordVisible) Icons.Filled.Visibility else Icons.Filled.VisibilityOff,
                                contentDescription = "密码可见",
                                tint = Color(0xFFAAAAAA),
                                modifier = Modifier.size(20.dp),
                            )
                        }
                    },
                )
                Row(
                    Modifier
                        .padding(top = 14.dp)
                        .clickable {
                            // Unticking wipes the stored credentials at once. Ticking stores
                            // nothing until the next successful password login.
                            rememberLogin = !rememberLogin
                            if (!rememberLogin) prefs.edit().putBoolean("remember_login", false)
                                .remove("saved_email").remove("saved_password").apply()
                        },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    CheckDot(checked = rememberLogin, size = 17)
                    Spacer(Modifier.size(8.dp))
                    Text("记住账号密码", fontSize = 13.5.sp, color = Color.Gray)
                }
                Spacer(Modifier.height(26.dp))

                // 协议勾选
                AgreementRow(
                    agreed = agreed,
                    onToggle = { agreed = !agreed },
                    onOpenDoc = { legalDoc = it },
                )

                // The error text is shown only while non-null, and each new login attempt clears
                // it first.
                error?.let { Spacer(Modifier.height(12.dp)); Text(it, color = lorveroRed, fontSize = 13.sp) }

                Spacer(Modifier.height(22.dp))
                AuthPrimaryButton(
                    text = "登 录",
                    enabled = canSubmit,
                    loading = loading,
                ) {
                    // Setting `loading` before launching makes `canSubmit` false on the next
                    // recomposition, which disables the button while the request runs.
                    loading = true; error = null
                    scope.launch {
                        try {
                            // The email is trimmed both for the request and for storage; the
                            // password is sent exactly as typed.
                            Graph.auth.login(email.trim(), password)
                            // Preferences are changed only when `login` returns without throwing,
                            // so a failed attempt keeps the previous saved state.
                            if (rememberLogin) prefs.edit()
                                .putBoolean("remember_login", true)
                                .putString("saved_email", email.trim())
                                .putString("saved_password", password).apply()
                            else prefs.edit().putBoolean("remember_login", false)
                                .remove("saved_email").remove("saved_password").apply()
                            onDone()
                        } catch (e: Exception) {
                            // Any non-`ApiException` failure, or an `ApiException` with a null
                            // message, falls back to the generic network message.
                            error = (e as? ApiClient.ApiException)?.message ?: "网络异常，请重试"
                        } finally { loading = false }
                    }
                }
                Spacer(Modifier.height(24.dp))

                // 一键登录 —— 分割线
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.weight(1f).height(0.7.dp).background(Color(0xFFEBEBEB)))
                    Text("一键登录", fontSize = 12.5.sp, color = Color(0xFFAAAAAA),
                        modifier = Modifier.padding(horizontal = 12.dp))
                    Box(Modifier.weight(1f).height(0.7.dp).background(Color(0xFFEBEBEB)))
                }
                Spacer(Modifier.height(12.dp))
                // The row has no enabled flag and is only dimmed to 0.45 alpha when the terms are
                // unticked. It stays clickable so that a tap can show the agreement hint.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp)
                        .border(1.dp, Color(0xFFDDDDDD), RoundedCornerShape(10.dp))
                        .clip(RoundedCornerShape(10.dp))
                        .clickable {
                            // Unlike the password button, which is disabled through `canSubmit`,
                            // this path checks agreement by hand and reports it through `error`.
                            if (!agreed) { error = "请先勾选同意《隐私政策》和《使用协议》"; return@clickable }
                            // Guards against starting a second sign-in while one is still running.
                            if (loading) return@clickable
                            loading = true
                            error = null
                            scope.launch {
                                try {
                                    // 拉起 Google 账户选择器，拿到的凭据交给服务端换取会话
                                    val code = GoogleSignInHelper.signIn(ctx)
                                    // The code returned by the helper is passed with the provider
                                    // name "google"; `onDone` runs only if this call does not
                                    // throw.
                                    Graph.auth.socialLogin("google", code)
                                    onDone()
                                } catch (e: GoogleSignInHelper.CancelledException) {
                                    // 用户取消：安静（不提示）
                                } catch (e: Exception) {
                                    // Uses the same error mapping as the password login. A
                                    // cancellation is caught earlier, so it never reaches this
                                    // point.
                                    error = (e as? ApiClient.ApiException)?.message ?: "网络异常，请重试"
                                } finally {
                                    loading = false
                                }
                            }
                        }
                        .alpha(if (agreed) 1f else 0.45f),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Center,
                ) {
                    // A styled letter stands in for an icon.
                    Text("G", color = Color(0xFF4285F4), fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.size(8.dp))
                    Text("通过 Google 继续", color = Color.Black.copy(alpha = 0.75f), fontSize = 16.sp)
                }
            }
            Spacer(Modifier.height(26.dp))

            Text(
                "注册账户",
                fontSize = 15.sp,
                color = Color.Gray,
                modifier = Modifier
                    .clickable { showRegister = true }
                    .padding(8.dp),
            )
        }

        // Sits outside the scrolling column, so this link stays visible however long the form is.
        Box(
            Modifier
                .fillMaxWidth()
                .padding(bottom = 14.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                "忘记密码",
                fontSize = 14.sp,
                color = Color.Gray,
                modifier = Modifier
                    .clickable { showForgot = true }
                    .padding(8.dp),
            )
        }
    }

    // 更多（底部面板）：帮助 / 账号申诉（找回密码） / 取消
    if (showMore) {
        // Each option closes the sheet first, so the sheet never stays open under a dialog or the
        // reset screen.
        ModalBottomSheet(onDismissRequest = { showMore = false }, containerColor = Color.White) {
            Column(Modifier.padding(bottom = 24.dp)) {
                sheetRow("帮助") { showMore = false; showHelp = true }
                // Setting `showForgot` makes the next recomposition take the early-return branch
                // to the reset screen.
                sheetRow("账号申诉（找回密码）") { showMore = false; showForgot = true }
                sheetRow("取消") { showMore = false }
            }
        }
    }
    if (showHelp) HelpDialog { showHelp = false }
    // The document chosen in `AgreementRow` is passed along, and dismissing resets it to null.
    legalDoc?.let { doc -> LegalDocDialog(doc) { legalDoc = null } }
}

/**
 * A full-width, centred, tappable text row used for each option in the bottom sheet.
 */
@Composable
private fun sheetRow(text: String, onClick: () -> Unit) {
    Box(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 15.dp),
        contentAlignment = Alignment.Center,
    ) { Text(text, fontSize = 16.sp) }
}
