package com.lorvero.lorvero.ui.profile

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvero.lorvero.core.AuthUser
import com.lorvero.lorvero.ui.auth.AuthPrimaryButton
import com.lorvero.lorvero.ui.auth.UnderlineField
import com.lorvero.lorvero.ui.theme.LorveroRed
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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
    val user by userState
    var email by emailState
    var code by codeState
    var password by passwordState
    var submitting by submittingState
    var message by messageState

    val submit: () -> Unit = remember(scope, onDone) {
        {
            // Set before the coroutine starts, so the button disables at once and a second tap
            // can't start another submit.
            submitting = true
            scope.launch {
                message = null
                submitting = false
                onDone()
            }
        }
    }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 24.dp)) {
        Row(Modifier.padding(vertical = 14.dp)) {
            Text("当前邮箱", fontSize = 15.sp)
            Spacer(Modifier.weight(1f))
            // A null user or email shows an empty value rather than "null".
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
            // The code is requested for the trimmed address, so stray spaces never reach the send
            // call. Success and failure both report through the one message slot.
            SendCodeText("change_email", email.trim(), onSent = { message = "验证码已发送到新邮箱" }, onError = { message = it })
        }
        UnderlineField(password, { password = it }, "当前登录密码（身份确认）", keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password), visualTransformation = PasswordVisualTransformation())
        Text("验证码将发送到新邮箱，10 分钟内有效。", modifier = Modifier.padding(top = 8.dp), color = Color(0xFFAAAAAA), fontSize = 12.sp)
        // Success and error messages share this red line. A null message hides it along with its
        // spacer.
        message?.let { Spacer(Modifier.height(10.dp)); Text(it, color = LorveroRed, fontSize = 13.sp) }
        Spacer(Modifier.height(24.dp))
        // Enabled only when no submit is running and every field has input. The "@" test is just a
        // minimal shape check on the new address, not full validation.
        AuthPrimaryButton("确认更换", !submitting && email.contains("@") && code.isNotEmpty() && password.isNotEmpty(), submitting, submit)
    }
}
