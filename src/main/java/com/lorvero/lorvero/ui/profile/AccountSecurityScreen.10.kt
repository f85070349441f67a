/*
 * Builds an account-deletion screen in Compose. The user requests an email code, types it, ticks
 * an acknowledgement box and confirms in a dialog, and the code is then sent to the delete API
 * with the latest session token. On success a second dialog appears, and its button clears the
 * session before calling onLoggedOut. The helpers below supply the page scaffold, section title,
 * warning card, copy row and send-code button. All state lives in remembered locals of
 * DeleteAccountPage, where busy, confirm and done decide which controls are enabled and which
 * dialog is shown.
 */
package com.lorvero.lorvero.ui.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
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
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvero.lorvero.core.ApiClient
import com.lorvero.lorvero.core.SessionStore
import com.lorvero.lorvero.ui.theme.lorveroRed
import kotlinx.coroutines.launch

@Composable private fun DeleteAccountPage(onBack: () -> Unit, onLoggedOut: () -> Unit) {
    val scope = rememberCoroutineScope()
    var code by remember { mutableStateOf("") }
    var agreed by remember { mutableStateOf(false) }
    // busy is set just before the request coroutine starts and cleared in its finally block, so
    // the button unlocks again whether deletion succeeds or throws.
    var busy by remember { mutableStateOf(false) }
    var confirm by remember { mutableStateOf(false) }
    // message holds both the "code sent" notice and any error text, and both show in red; it is
    // only ever replaced, never reset to empty.
    var message by remember { mutableStateOf("") }
    var done by remember { mutableStateOf(false) }
    SecPageScaffold("注销账号", onBack) {
        WarnCard("注销账号将删除你的个人资料、消息、收藏、操作记录和管理员角色，且无法撤回。")
        Spacer(Modifier.height(10.dp))
        WarnCard("如你是某个 Host 节点的所有者，需要先删除该节点，自动迁移流程不会自动接管你的节点。")
        Spacer(Modifier.height(16.dp))
        SectionTitle("验证身份")
        // No email is passed to SendCodeText here, so the code request maps "email" to null
        // alongside the delete_account purpose.
        OutlinedTextField(
            value = code,
            onValueChange = { code = it },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            trailingIcon = {
                SendCodeText("delete_account", onSent = { message = "验证码已发送到 $it" }, onError = { message = it })
            },
        )
        if (message.isNotEmpty()) Text(message, color = lorveroRed, fontSize = 13.sp, modifier = Modifier.padding(top = 8.dp))
        Spacer(Modifier.height(14.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(
                checked = agreed,
                onCheckedChange = { agreed = it }
            )
            Text("我已了解注销后果", color = Color.Gray, fontSize = 13.sp)
        }
        Spacer(Modifier.height(16.dp))
        // The button only opens the confirmation dialog and sends no request itself. It is enabled
        // only when the box is ticked, the code has exactly six characters and nothing is in
        // flight, so a five-character code keeps it disabled.
        Button({ confirm = true }, Modifier.fillMaxWidth().height(48.dp), enabled = agreed && code.length == 6 && !busy,
            colors = ButtonDefaults.buttonColors(containerColor = lorveroRed, contentColor = Color.White),
            shape = RoundedCornerShape(14.dp)) { Text(if (busy) "注销中" else "注销账号") }
    }
    if (confirm) {
        // The confirm action closes this dialog and sets busy before launching, so the main button
        // turns disabled and shows its in-progress label at once.
        AlertDialog(
            onDismissRequest = { confirm = false },
            title = { Text("注销账号", fontWeight = FontWeight.Bold) },
            text = { Text("该操作不可撤回，确定继续吗？") },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirm = false
                        busy = true
                        scope.launch {
                            try {
                                // The token is read when the request runs, not when the page was
                                // composed.
                                val token = SessionStore.latestToken()
                                // done is set only if this call returns without throwing. Any
                                // exception instead puts its message, or a fallback text, into
                                // message, and the page stays open.
                                ApiClient.auth.deleteAccount(mapOf("email_code" to code), token)
                                done = true
                            } catch (e: Exception) { message = e.message ?: "注销失败" } finally { busy = false }
                        }
                    },
                ) { Text("确认注销", color = lorveroRed) }
            },
            dismissButton = { TextButton({ confirm = false }) { Text("取消") } },
        )
    }
    // The account is gone: this dialog can only be left by signing out.
    if (done) {
        AlertDialog(
            onDismissRequest = {},
            title = { Text("账号已注销", fontWeight = FontWeight.Bold) },
            confirmButton = {
                TextButton(
                    onClick = {
                        scope.launch {
                            // Clearing the session is awaited inside the coroutine, so onLoggedOut
                            // only runs after the stored session is gone.
                            SessionStore.clear("logged_out")
                            onLoggedOut()
                        }
                    },
                ) { Text("确定") }
            },
        )
    }
}

// ============================================================
// 二级页基类
// ============================================================

@Composable private fun SecPageScaffold(title: String, onBack: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // Lays out a fixed header row with the back button and title above a content column that fills
    // the rest of the screen.
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 4.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically) {
            IconButton(onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "back") }
            Text(title, fontWeight = FontWeight.Bold, fontSize = 17.sp)
        }
        // verticalScroll is applied before padding, so the 16dp inset sits inside the scrolling
        // area and scrolls along with the content.
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) { content() }
    }
}

@Composable private fun SectionTitle(t: String) = Text(t, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
    color = Color.Gray, modifier = Modifier.padding(bottom = 8.dp))

/**
 * Shows red warning text on the theme's surface colour inside a full-width elevated card with
 * rounded corners.
 */
@Composable private fun WarnCard(text: String) {
    ElevatedCard(shape = RoundedCornerShape(18.dp), colors = CardDefaults.elevatedCardColors(containerColor = MaterialTheme.colorScheme.surface),
        modifier = Modifier.fillMaxWidth()) {
        Text(text, fontSize = 14.sp, color = lorveroRed, lineHeight = 20.sp, modifier = Modifier.padding(14.dp))
    }
}

/**
 * Shows a grey line of text with a copy button on the far side of the same row.
 */
@Composable private fun CopyRow(text: String) {
    val context = androidx.compose.ui.platform.LocalContext.current
    Row(Modifier.fillMaxWidth().padding(vertical = 5.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        Text(text, color = Color.Gray, fontSize = 14.sp, lineHeight = 20.sp)
        // Puts the shown text on the system clipboard as plain text under the label recovery_code.
        TextButton({ val clipboard = context.getSystemService(android.content.ClipboardManager::class.java); clipboard.setPrimaryClip(android.content.ClipData.newPlainText("recovery_code", text)) }) { Text("复制") }
    }
}

// ============================================================
// SendCodeText
// ============================================================

@Composable private fun SendCodeText(purpose: String, email: String? = null, onSent: (String) -> Unit, onError: (String) -> Unit) {
    // The request runs in a coroutine tied to this composable's scope.
    val scope = rememberCoroutineScope()
    TextButton(onClick = {
        scope.launch {
            try {
                // The map is sent as given, so a null email goes out as a null value.
                ApiClient.auth.sendCode(mapOf("email" to email, "purpose" to purpose))
                // onSent is called only after sendCode returns and receives the email passed in,
                // or an empty string when none was given. Any exception goes to onError with its
                // message, or a fallback when the message is null.
                onSent(email ?: "")
            } catch (e: Exception) { onError(e.message ?: "验证码发送失败") }
        }
    }) { Text("获取验证码") }
}
