/*
 * Builds the screen for resetting a password by email code. Remembered state values hold the form,
 * the flags and a cooldown counter. Two request functions post JSON to one endpoint, differing
 * only in their "action" value. A successful send_code starts a 60-second cooldown that a keyed
 * LaunchedEffect ticks down. A successful reset sets done, which swaps the form for a confirmation
 * whose button hands the trimmed email to onReset.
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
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
import org.json.JSONObject

/**
 * 找回密码。
 * 流程：输入注册邮箱 → 发送验证码（60s 倒计时）→ 验证码 + 新密码 + 确认 → 重置 → 返回登录。
 */
@Composable
fun ForgotPasswordScreen(onBack: () -> Unit, onReset: (emailHint: String) -> Unit) {
    val email = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    val newPassword = remember { mutableStateOf("") }
    val confirmPassword = remember { mutableStateOf("") }
    val loading = remember { mutableStateOf(false) }
    val sendingCode = remember { mutableStateOf(false) }
    val cooldown = remember { mutableIntStateOf(0) }
    val error = remember { mutableStateOf<String?>(null) }
    val done = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Keyed on the counter, so each decrement restarts the effect, which waits a second and
    // decrements again (60 → 59 → … → 0). At 0 the condition fails and the countdown stops until
    // something sets the counter again.
    LaunchedEffect(cooldown.intValue) {
        if (cooldown.intValue > 0) { delay(1000); cooldown.intValue -= 1 }
    }

    // Only looks for an "@" anywhere, so "a@" counts as an email here.
    val emailOk = email.value.contains("@")
    // sendingCode blocks repeat taps while a send is in flight, and the cooldown blocks resending
    // until it reaches 0.
    val canSendCode = emailOk && cooldown.intValue == 0 && !sendingCode.value
    // For example, code "1234" with "abcdef" typed in both password fields enables the button. A
    // 5-character password, or a confirmation that differs by one character, keeps it disabled.
    val canSubmit = !loading.value && emailOk && code.value.length >= 4 &&
            newPassword.value.length >= 6 && newPassword.value == confirmPassword.value

    // 提交到找回密码接口；success 为 false 时以服务端 message 抛出 ApiException
    suspend fun post(body: JSONObject) {
        // A body that is not JSON makes the JSONObject constructor throw JSONException. Callers
        // catch that as a generic Exception and show their fallback text, not a server message.
        val response = Graph.api.postJson("/api/auth/app-forgot-password.php", body.toString())
        val json = JSONObject(response)
        if (!json.optBoolean("success")) {
            throw ApiClient.ApiException(json.optString("message", "操作失败，请重试"))
        }
    }

    fun sendCode() {
        // Repeats the enabling conditions so a call while sending, cooling down or without an "@"
        // does nothing.
        if (!canSendCode) return
        sendingCode.value = true; error.value = null
        scope.launch {
            try {
                post(JSONObject().put("action", "send_code").put("email", email.value.trim()))
                // The cooldown starts only after the server reports success, so a failed send
                // leaves it at 0 and allows an immediate retry.
                cooldown.intValue = 60
            } catch (e: Exception) { error.value = (e as? ApiClient.ApiException)?.message ?: "发送失败，请重试" }
            finally { sendingCode.value = false }
        }
    }

    // Has no guard of its own and relies on AuthPrimaryButton being enabled only when canSubmit
    // holds.
    fun submit() {
        loading.value = true; error.value = null
        scope.launch {
            try {
                // Email and code are trimmed, while both password fields are sent exactly as
                // typed.
                post(JSONObject().put("action", "reset").put("email", email.value.trim()).put("code", code.value.trim())
                    .put("new_password", newPassword.value).put("password_confirm", confirmPassword.value))
                // Setting done makes the next composition show the confirmation instead of the
                // form.
                done.value = true
            } catch (e: Exception) { error.value = (e as? ApiClient.ApiException)?.message ?: "网络异常，请重试" }
            finally { loading.value = false }
        }
    }

    Column(modifier = Modifier.fillMaxSize().background(Color.White).statusBarsPadding()) {
        Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp)) {
            IconButton(onClick = onBack) { Text("‹", color = Color.Black, fontSize = 32.sp) }
        }

        // Column is inline, so this return ends ForgotPasswordScreen itself. The back row above
        // stays, and the form below is skipped.
        if (done.value) {
            Column(modifier = Modifier.fillMaxSize().padding(horizontal = 32.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Spacer(Modifier.height(90.dp))
                androidx.compose.material3.Icon(Icons.Filled.CheckCircle, contentDescription = null, modifier = Modifier.size(56.dp), tint = lorveroRed)
                Spacer(Modifier.height(16.dp))
                Text("密码已重置", fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(8.dp))
                Text("请使用新密码登录", color = Color.Gray, fontSize = 14.sp)
                Spacer(Modifier.height(30.dp))
                // Passes the trimmed email as the hint for the login screen.
                AuthPrimaryButton("返回登录", true, false) { onReset(email.value.trim()) }
            }
            return
        }

        // weight(1f) gives the form the height left below the back row, and the scroll lets it
        // stay reachable on short screens.
        Column(modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()), horizontalAlignment = Alignment.CenterHorizontally) {
            Text("找回密码", fontSize = 26.sp, fontWeight = FontWeight.Black, modifier = Modifier.padding(top = 24.dp))
            Text("通过注册邮箱验证后设置新密码", color = Color.Gray, fontSize = 13.sp, modifier = Modifier.padding(top = 8.dp))

            Column(modifier = Modifier.padding(top = 18.dp).padding(horizontal = 32.dp)) {
                UnderlineField(email.value, { email.value = it }, "请输入注册邮箱", KeyboardOptions(keyboardType = KeyboardType.Email),
                    )
                // The trailing slot doubles as the send button, a spinner or a countdown,
                // depending on sendingCode and cooldown.
                UnderlineField(code.value, { code.value = it }, "邮箱验证码", KeyboardOptions(keyboardType = KeyboardType.Number),
                    trailing = {
                        if (sendingCode.value) {
                            androidx.compose.material3.CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                        } else {
                            // During cooldown the label shows the remaining seconds, e.g. "42s".
                            val label = if (cooldown.intValue > 0) "${cooldown.intValue}s" else "发送验证码"
                            // When canSendCode is false, the label turns grey and the click is
                            // disabled, matching the guard in sendCode.
                            Text(label, color = if (canSendCode) lorveroRed else Color(0xFFBBBBBB), fontSize = 14.sp, fontWeight = FontWeight.Medium,
                                modifier = Modifier.clickable(enabled = canSendCode) { sendCode() }.padding(8.dp))
                        }
                    })
                UnderlineField(newPassword.value, { newPassword.value = it }, "新密码（至少 6 位）", KeyboardOptions(keyboardType = KeyboardType.Password),
                    visualTransformation = PasswordVisualTransformation())
                UnderlineField(confirmPassword.value, { confirmPassword.value = it }, "确认新密码", KeyboardOptions(keyboardType = KeyboardType.Password),
                    visualTransformation = PasswordVisualTransformation())

                // Shows the last request's error. Each new send or submit clears it before
                // launching.
                error.value?.let { Spacer(Modifier.height(12.dp)); Text(it, color = lorveroRed, fontSize = 13.sp) }

                Spacer(Modifier.height(24.dp))
                // Passing loading lets the button reflect an in-flight reset while canSubmit keeps
                // it disabled.
                AuthPrimaryButton("重置密码", canSubmit, loading.value) { submit() }
                Spacer(Modifier.height(40.dp))
            }
        }
    }
}
