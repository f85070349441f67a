package com.lorvero.lorvero.ui.profile

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvero.lorvero.ui.theme.lorveroRed
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// ── 共享：发送验证码按钮 ──────────────────────────────────────

@Composable
private fun SendCodeText(
    purpose: String,
    newEmail: String? = null,
    onSent: (String) -> Unit,
    onError: (String) -> Unit,
) {
    // Countdown lives in remember, so it resets to 0 when this composable leaves the composition.
    var countdown by remember { mutableIntStateOf(0) }
    var sending by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // 每秒递减一次，直到倒计时归零
    LaunchedEffect(countdown) {
        // The effect is keyed on countdown, so each decrement restarts it; a start value of 60
        // gives 60 one-second ticks before the text is tappable again.
        if (countdown > 0) { delay(1000); countdown-- }
    }
    if (sending) {
        CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
    } else {
        Text(
            if (countdown > 0) "${countdown}s" else "发送验证码",
            modifier = Modifier.clickable(enabled = countdown == 0) {
                // Setting sending first swaps the text for the spinner, so a second tap can't fire
                // another request.
                sending = true
                scope.launch {
                    // Nothing here clears sending; it stays true until the request calls the
                    // setter.
                    sendCodeRequest(purpose, newEmail, onSent, onError, { countdown = it }, { sending = it })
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
    // Sub-pages only return to Main through their callback.
    var page by remember { mutableStateOf(SecPage.Main) }
    when (page) {
        SecPage.Main           -> SecurityMain(onBack) { page = it }
        SecPage.Identity       -> IdentityVerifyScreen { page = SecPage.Main }
        SecPage.ChangeEmail    -> ChangeEmailPage { page = SecPage.Main }
        SecPage.ChangePassword -> ChangePasswordPage({ page = SecPage.Main }, onLoggedOut)
        SecPage.Devices        -> DevicesPage({ page = SecPage.Main }, onLoggedOut)
        SecPage.DeleteAccount  -> DeleteAccountPage({ page = SecPage.Main }, onLoggedOut)
    }
}

private enum class SecPage { Main, Identity, ChangeEmail, ChangePassword, Devices, DeleteAccount }
