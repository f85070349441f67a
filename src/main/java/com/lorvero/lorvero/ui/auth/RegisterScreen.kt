/*
 * Runs the email sign-up form, with all form state held in remember. A successful code request
 * sets cooldown to 60, and an effect keyed on cooldown counts it down once per second. submit
 * calls Graph.auth.register with the fields and, only if that call returns, calls onDone with the
 * chosen account type. Failures show the ApiException message, or a generic one for any other
 * exception, in the error line.
 */
package com.lorvero.lorvero.ui.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvero.lorvero.Graph
import com.lorvero.lorvero.core.ApiClient
import com.lorvero.lorvero.ui.theme.lorveroRed
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 注册账户。
 * 流程：昵称 + 邮箱 → 发送验证码（60s 倒计时）→ 验证码 + 密码 → 选择账户类型 → 注册（成功即登录）。
 * onDone(merchant)：选择商家时为 true，由调用方进入入驻申请。
 */
@Composable
fun RegisterScreen(onBack: () -> Unit, onDone: (merchant: Boolean) -> Unit) {
    var nickname by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // Only picks the onDone argument; it is not passed to register.
    var merchant by remember { mutableStateOf(false) }
    var loading by remember { mutableStateOf(false) }
    // sendingCode and loading are separate, so a code request and a registration each lock only
    // their own control.
    var sendingCode by remember { mutableStateOf(false) }
    // Seconds until another code may be requested; 0 means a request is allowed.
    var cooldown by remember { mutableIntStateOf(0) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // Each decrement changes the key and relaunches the effect, e.g. 60 waits a second and becomes
    // 59, until 0, where the effect does nothing; leaving the screen cancels the pending delay.
    LaunchedEffect(cooldown) {
        if (cooldown > 0) { delay(1000); cooldown -= 1 }
    }

    // A loose check: any text containing @ passes, e.g. "a@".
    val emailOk = email.contains("@")
    val canSendCode = emailOk && cooldown == 0 && !sendingCode
    // The password needs at least 6 characters, e.g. "12345" keeps the button disabled; nickname
    // and code only need text that is not blank.
    val canSubmit = !loading && nickname.isNotBlank() && emailOk && code.isNotBlank() && password.length >= 6

    // The countdown starts only after the request succeeds, so a failed send can be retried at
    // once.
    fun sendCode() {
        if (!canSendCode) return
        // Clearing error first drops a stale message from an earlier attempt.
        sendingCode = true; error = null
        scope.launch {
            try {
                Graph.auth.sendRegisterCode(email.trim())
                cooldown = 60
            } catch (e: Exception) { error = (e as? ApiClient.ApiException)?.message ?: "发送失败，请重试" }
            finally { sendingCode = false }
        }
    }

    // There is no guard here: AuthPrimaryButton calls this only when canSubmit is true and nothing
    // is loading.
    fun submit() {
        loading = true; error = null
        scope.launch {
            try {
                // The password is sent as typed, while nickname, email and code are trimmed.
                Graph.auth.register(nickname.trim(), email.trim(), password, code.trim())
                onDone(merchant)
            } catch (e: Exception) { error = (e as? ApiClient.ApiException)?.message ?: "网络异常，请重试" }
            finally { loading = false }
        }
    }

    Column(modifier = Modifier.fillMaxSize().background(Color.White).statusBarsPadding()) {
        Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp)) {
            IconButton(onClick = onBack) { Text("‹", color = Color.Black, fontSize = 32.sp) }
        }
        // weight(1f) with its own scroll keeps the back row fixed while the form scrolls.
        Column(modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()), horizontalAlignment = Alignment.CenterHorizontally) {
            Text("注册账户", fontSize = 26.sp, fontWeight = FontWeight.Black, modifier = Modifier.padding(top = 24.dp))
            Text("使用邮箱注册侨聚通账号", color = Color.Gray, fontSize = 13.sp, modifier = Modifier.padding(top = 8.dp))

            Column(modifier = Modifier.padding(top = 18.dp).padding(horizontal = 32.dp)) {
                UnderlineField(nickname, { nickname = it }, "昵称")
                UnderlineField(email, { email = it }, "请输入邮箱", KeyboardOptions(keyboardType = KeyboardType.Email))
                UnderlineField(code, { code = it }, "邮箱验证码", KeyboardOptions(keyboardType = KeyboardType.Number),
                    trailing = {
                        if (sendingCode) {
                            CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                        } else {
                            // During cooldown the label shows the seconds left, e.g. 42s; whenever
                            // sending is not allowed it turns grey and ignores taps.
                            val label = if (cooldown > 0) "${cooldown}s" else "发送验证码"
                            Text(label, color = if (canSendCode) lorveroRed else Color(0xFFBBBBBB), fontSize = 14.sp, fontWeight = FontWeight.Medium,
                                modifier = Modifier.clickable(enabled = canSendCode) { sendCode() }.padding(8.dp))
                        }
                    })
                UnderlineField(password, { password = it }, "密码（至少 6 位）", KeyboardOptions(keyboardType = KeyboardType.Password),
                    visualTransformation = PasswordVisualTransformation())

                Spacer(Modifier.height(20.dp))
                Text("账户类型", fontSize = 13.sp, color = Color.Gray)
                // Two radio-style choices share the merchant flag; customer is selected by
                // default.
                Row(Modifier.padding(top = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                    Row(Modifier.clickable { merchant = false }.padding(end = 28.dp), verticalAlignment = Alignment.CenterVertically) {
                        CheckDot(checked = !merchant, size = 17)
                        Spacer(Modifier.size(8.dp))
                        Text("我是客户", fontSize = 15.sp)
                    }
                    Row(Modifier.clickable { merchant = true }, verticalAlignment = Alignment.CenterVertically) {
                        CheckDot(checked = merchant, size = 17)
                        Spacer(Modifier.size(8.dp))
                        Text("我是商家", fontSize = 15.sp)
                    }
                }

                // Shows the latest send or submit error; starting either one clears it.
                error?.let { Spacer(Modifier.height(12.dp)); Text(it, color = lorveroRed, fontSize = 13.sp) }

                Spacer(Modifier.height(24.dp))
                AuthPrimaryButton("注 册", canSubmit, loading) { submit() }
                Spacer(Modifier.height(40.dp))
            }
        }
    }
}
