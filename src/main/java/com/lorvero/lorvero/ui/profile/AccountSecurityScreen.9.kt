package com.lorvero.lorvero.ui.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvero.lorvero.ui.auth.AuthPrimaryButton
import com.lorvero.lorvero.ui.auth.UnderlineField
import com.lorvero.lorvero.ui.theme.lorveroRed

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
    // Padding comes after verticalScroll, so it scrolls with the content.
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
            // Input keeps only digits and at most the first six, so pasting "12a34-5678" leaves
            // "123456".
            UnderlineField(
                code.value,
                { code.value = it.filter { c -> c.isDigit() }.take(6) },
                "邮箱验证码",
                KeyboardOptions(keyboardType = KeyboardType.Number)
            ) {
                // Errors from the code slot go into the same error state shown below the card.
                EmailCodeSlot(onError = { error.value = it })
            }
            Row(modifier = Modifier.padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("我已知晓删除账户的后果", fontSize = 14.5.sp, modifier = Modifier.weight(1f))
                Switch(
                    checked = acknowledged.value,
                    onCheckedChange = { acknowledged.value = it },
                    colors = SwitchDefaults.colors(checkedTrackColor = lorveroRed)
                )
            }
        }
        // The spacer and message appear only while error is non-null.
        error.value?.let { Spacer(Modifier.height(10.dp)); Text(it, color = lorveroRed, fontSize = 13.sp, modifier = Modifier.padding(start = 4.dp)) }
        Spacer(Modifier.height(20.dp))
        AuthPrimaryButton(
            text = "永久删除账户",
            enabled = acknowledged.value && code.value.isNotEmpty() && !loading.value,
            busy = loading.value,
            onClick = {
                showConfirm.value = true
            }
        )
    }
}
