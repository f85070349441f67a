/*
 * Shows a bottom sheet asking for a friend's invite code and binds it through InviteService, using
 * the current access token and device id. Swiping the sheet away, tapping the no-code button and a
 * successful bind all go through closeBindPromptSheet, which records the prompt as shown before
 * calling onDismiss. The composable owns the code, error and submitting states and hands them to
 * the suspend bind function. On failure that function fills in the error and clears submitting,
 * leaving the sheet open.
 */
package com.lorvero.lorvero.ui.invite

import android.content.Context

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lorvero.lorvero.Graph
import com.lorvero.lorvero.ui.theme.LorveroRed

import kotlinx.coroutines.launch

/** 关闭绑定提示：记为已提示（以后不再弹出），再关闭弹窗。 */
fun closeBindPromptSheet(ctx: Context, onDismiss: () -> Unit) {
    // Every way the sheet closes funnels through here, so the prompt is recorded as shown however
    // it ends.
    InviteBindPrompt.markShown(ctx)
    onDismiss()
}

/** “填写好友邀请码”底部弹窗：确认绑定，或“没有邀请码”直接关闭。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun InviteBindPromptSheet(onDismiss: () -> Unit) {
    val ctx = LocalContext.current
    // These use remember rather than rememberSaveable, so the typed code, error and submitting
    // flag reset on a configuration change.
    val code = remember { mutableStateOf("") }
    val err = remember { mutableStateOf<String?>(null) }
    val submitting = remember { mutableStateOf(false) }
    // The scope is cancelled when this composable leaves the composition, so any in-flight bind is
    // cancelled along with it.
    val scope = rememberCoroutineScope()
    ModalBottomSheet(onDismissRequest = { closeBindPromptSheet(ctx, onDismiss) }, containerColor = Color.White) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 24.dp).padding(bottom = 24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text("填写好友邀请码", fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(16.dp))
            OutlinedTextField(
                value = code.value,
                onValueChange = { code.value = it; err.value = null },
                placeholder = ComposableSingletonsInviteFeature.codePlaceholder,
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            // The spacer and error row are only emitted when there is an error, so the layout does
            // not reserve space for it otherwise.
            err.value?.let { Spacer(Modifier.height(8.dp)); Text(it, color = LorveroRed, fontSize = 13.sp) }
            Spacer(Modifier.height(16.dp))
            Button(
                onClick = {
                    submitting.value = true; err.value = null
                    scope.launch { bindInvitePrompt(code, ctx, onDismiss, err, submitting) }
                },
                enabled = code.value.isNotBlank() && !submitting.value,
                colors = ButtonDefaults.buttonColors(containerColor = LorveroRed),
                modifier = Modifier.fillMaxWidth(),
                content = ComposableSingletonsInviteFeature.confirmLabel,
            )
            // Leaving without a code still marks the prompt shown, so it is not offered again.
            TextButton(onClick = { closeBindPromptSheet(ctx, onDismiss) }, content = ComposableSingletonsInviteFeature.noInviteCodeLabel)
        }
    }
}

/** 绑定提示弹窗：用填写的邀请码绑定，成功后关闭弹窗。 */
private suspend fun bindInvitePrompt(
    code: MutableState<String>,
    ctx: Context,
    onDismiss: () -> Unit,
    err: MutableState<String?>,
    submitting: MutableState<Boolean>,
) {
    // 未登录时不绑定，同样视为成功并关闭弹窗
    runCatching {
        val token = Graph.auth.validAccessToken()
        if (token != null) {
            // The code is trimmed first, so " AB12 " is sent as "AB12". Any exception thrown here
            // or by the token lookup reaches onFailure.
            InviteService.bind(code.value.trim(), Graph.auth.deviceId, token)
        }
    }
        .onSuccess  { closeBindPromptSheet(ctx, onDismiss) }
        // 失败：显示错误并清除 submitting
        .onFailure  { err.value = it.message ?: "\u7ed1\u5b9a\u5931\u8d25"; submitting.value = false }
}
