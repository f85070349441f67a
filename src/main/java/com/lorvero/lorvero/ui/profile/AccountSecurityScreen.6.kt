package com.lorvero.lorvero.ui.profile

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvero.lorvero.ui.auth.AuthPrimaryButton
import com.lorvero.lorvero.ui.auth.UnderlineField
import com.lorvero.lorvero.ui.theme.LorveroRed
import kotlinx.coroutines.launch

/**
 * Change-password form that needs an email code, a new password and a matching confirmation. On
 * success it forces a fresh login through onLoggedOut.
 */
@Composable
private fun ChangePasswordPage(onBack: () -> Unit, onLoggedOut: () -> Unit) {
    var code by remember { mutableStateOf("") }
    var newPw by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var submitting by remember { mutableStateOf(false) }
    var showLogoutDialog by remember { mutableStateOf(false) }
    // Coroutines launched here are cancelled when this page leaves the composition.
    val scope = rememberCoroutineScope()

    ProfilePage(
        title = "修改密码",
        onBack = onBack,
        content = {
            Column(
                modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 24.dp),
            ) {
                UnderlineField(
                    value = code,
                    onChange = { code = it },
                    label = "邮箱验证码",
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    trailing = {
                        CodeButton(
                            cooldown = 0,
                            onRequest = { error = null },
                        )
                    },
                )
                UnderlineField(
                    value = newPw,
                    onChange = { newPw = it },
                    label = "新密码（6-64位）",
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    visualTransformation = PasswordVisualTransformation(),
                )
                UnderlineField(
                    value = confirm,
                    onChange = { confirm = it },
                    label = "再次输入新密码",
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    visualTransformation = PasswordVisualTransformation(),
                )
                Text(
                    "验证码将发送到当前绑定邮箱。修改成功后所有设备需重新登录。",
                    modifier = Modifier.padding(top = 8.dp),
                    color = Color(0xFFAAAAAA),
                    fontSize = 12.sp,
                )
                // The spacer is added only when there is an error to show.
                error?.let {
                    Spacer(Modifier.height(10.dp))
                    Text(it, color = LorveroRed, fontSize = 13.sp)
                }
                Spacer(Modifier.height(24.dp))
                // The button needs a non-empty code and a new password of at least 6 characters.
                // Only the lower end of the 6-64 range on the label is checked here.
                AuthPrimaryButton(
                    text = "确认修改",
                    enabled = !submitting && code.isNotEmpty() && newPw.length >= 6,
                    loading = submitting,
                    onClick = {
                        scope.launch {
                            // The confirmation is compared on click rather than in enabled, so a
                            // mismatch shows a message instead of silently greying out the button.
                            if (newPw != confirm) { error = "两次输入的新密码不一致"; return@launch }
                            // Setting submitting disables the button until the request returns,
                            // which blocks duplicate submissions.
                            submitting = true
                            error = null
                            val c = AuthApi.changePassword(newPw, code)
                            submitting = false
                            // The cached profile is invalidated because the password change ends
                            // the current session.
                            c.onSuccess { showLogoutDialog = true; ProfileRepository.invalidate() }
                                .onFailure { error = it.message ?: "修改失败" }
                        }
                    },
                )
            }
        }
    )

    if (showLogoutDialog) {
        // The dialog cannot be dismissed; the user has to log in again.
        AlertDialog(
            onDismissRequest = {},
            title = { Text("需要重新登录") },
            text = { Text("密码已修改，为保障安全，请重新登录。") },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch {
                        // Tokens are cleared and the cache dropped before navigating, so the next
                        // screen starts with no old session.
                        TokenStore.clear()
                        ProfileRepository.invalidate()
                        onLoggedOut()
                    }
                }) { Text("重新登录", color = LorveroRed) }
            },
        )
    }
}
