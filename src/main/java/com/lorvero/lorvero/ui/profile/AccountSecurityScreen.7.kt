/*
 * Event handlers for a password change page. Field edits and send-code results go into
 * MutableState holders through ChangePasswordPage helpers. The submit handler checks the new
 * password against its confirmation, then calls SecurityApi.changePassword in the caller's
 * coroutine scope, with msg getting status text and loading set around the request. The confirm
 * button waits briefly, then calls onBack.
 */
package com.lorvero.lorvero.ui.profile

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

fun ChangePasswordPage_lambda_117_lambda_116_lambda_103_lambda_102(state: MutableState<String>, value: String) {
    ChangePasswordPage_lambda_86(state, value)
}

// Sends the password change code and reports the outcome in the message line.
@Composable
fun ChangePasswordPage_lambda_117_lambda_116_lambda_108(state: MutableState<String>) {
    SendCodeText(
        "change_password",
        null,
        { ChangePasswordPage_lambda_117_lambda_116_lambda_108_lambda_105_lambda_104(state, it) },
        { ChangePasswordPage_lambda_117_lambda_116_lambda_108_lambda_107_lambda_106(state, it) },
    )
}

fun ChangePasswordPage_lambda_117_lambda_116_lambda_108_lambda_105_lambda_104(state: MutableState<String>, value: String) {
    // Puts a fixed sent-code text before the value that SendCodeText reports, so the user sees
    // where the code went.
    ChangePasswordPage_lambda_95(state, "验证码已发送到 $value")
}

fun ChangePasswordPage_lambda_117_lambda_116_lambda_108_lambda_107_lambda_106(state: MutableState<String>, value: String) {
    // Failure text from SendCodeText goes into the same state unchanged.
    ChangePasswordPage_lambda_95(state, value)
}

fun ChangePasswordPage_lambda_117_lambda_116_lambda_110_lambda_109(state: MutableState<String>, value: String) {
    ChangePasswordPage_lambda_89(state, value)
}

fun ChangePasswordPage_lambda_117_lambda_116_lambda_112_lambda_111(state: MutableState<String>, value: String) {
    ChangePasswordPage_lambda_92(state, value)
}

fun ChangePasswordPage_lambda_117_lambda_116_lambda_115_lambda_114(scope: CoroutineScope, newPwd: MutableState<String>, newConfirm: MutableState<String>, msg: MutableState<String>, loading: MutableState<Boolean>, old: MutableState<String>, code: MutableState<String>) {
    // This check runs before loading is set, so on a mismatch such as "abc" vs "abd" no request
    // starts and loading keeps its value.
    if (ChangePasswordPage_lambda_88(newPwd) != ChangePasswordPage_lambda_91(newConfirm)) {
        ChangePasswordPage_lambda_95(msg, "两次输入的密码不一致"); return
    }
    ChangePasswordPage_lambda_98(loading, true)
    scope.launch {
        try {
            // The three values are read when the coroutine runs, not when the button is clicked.
            SecurityApi.changePassword(old.value, newPwd.value, code.value)
            ChangePasswordPage_lambda_95(msg, "密码修改成功")
        } catch (e: Exception) { ChangePasswordPage_lambda_95(msg, e.message ?: "操作失败") } finally { ChangePasswordPage_lambda_98(loading, false) }
    }
}

// Dismiss handler that does nothing.
fun ChangePasswordPage_lambda_119_lambda_118() {
}

@Composable
fun ChangePasswordPage_lambda_122(scope: CoroutineScope, onBack: () -> Unit) {
    TextButton(onClick = { ChangePasswordPage_lambda_122_lambda_121_lambda_120(scope, onBack) }) { Text("确定") }
}

fun ChangePasswordPage_lambda_122_lambda_121_lambda_120(scope: CoroutineScope, onBack: () -> Unit) {
    // onBack runs 200 ms later inside scope, so if the scope is cancelled first, onBack is never
    // called.
    scope.launch { kotlinx.coroutines.delay(200); onBack() }
}
