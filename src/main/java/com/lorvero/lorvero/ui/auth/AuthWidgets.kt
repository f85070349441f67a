/*
 * Stateless Compose pieces shared by the sign-in and registration screens. None of them remembers
 * anything: callers own every value, so a field changes only when its onChange writes the new text
 * back. A button's enabled and loading flags also come from the screen that shows it. AgreementRow
 * builds on CheckDot, and the red accents throughout come from lorveroRed.
 */
package com.lorvero.lorvero.ui.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvero.lorvero.ui.theme.lorveroRed

/** 下划线单行输入框：空值时显示 hint，右侧可放 trailing（显隐密码、发送验证码等）。 */
@Composable
fun UnderlineField(
    value: String,
    onChange: (String) -> Unit,
    hint: String,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    fontSize: Int = 16,
    trailing: (@Composable () -> Unit)? = null,
) {
    // The 14dp top padding spaces stacked fields apart; the 0.7dp grey box below the row draws the
    // underline across the full width, under trailing too.
    Column(Modifier.fillMaxWidth().padding(top = 14.dp)) {
        Row(Modifier.fillMaxWidth().height(48.dp), verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the text all the width left after trailing.
            BasicTextField(
                value = value,
                onValueChange = onChange,
                singleLine = true,
                textStyle = TextStyle(fontSize = fontSize.sp, color = Color.Black),
                keyboardOptions = keyboardOptions,
                visualTransformation = visualTransformation,
                modifier = Modifier.weight(1f),
                decorationBox = { inner ->
                    Box(contentAlignment = Alignment.CenterStart) {
                        // The hint is drawn beneath the inner field in the same box, and only
                        // while value is empty, so it vanishes on the first character.
                        if (value.isEmpty()) Text(hint, fontSize = fontSize.sp, color = Color(0xFFBBBBBB))
                        inner()
                    }
                },
            )
            // trailing, when given, sits to the right of the text at its natural width.
            trailing?.invoke()
        }
        Box(Modifier.fillMaxWidth().height(0.7.dp).background(Color(0xFFE5E5E5)))
    }
}

/** 主按钮：不可用时变淡且不响应点击，加载中显示转圈。 */
@Composable
fun AuthPrimaryButton(text: String, enabled: Boolean, loading: Boolean, onClick: () -> Unit) {
    // A disabled button shows red at 35% alpha; clicks are off when disabled or loading, so taps
    // during a request do nothing.
    Box(
        Modifier
            .fillMaxWidth()
            .height(48.dp)
            .clip(RoundedCornerShape(24.dp))
            .background(if (enabled) lorveroRed else lorveroRed.copy(alpha = 0.35f))
            .clickable(enabled = enabled && !loading, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // While loading, the spinner replaces the label; its 20dp size fits inside the 48dp
        // button.
        if (loading) CircularProgressIndicator(Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
        else Text(text, color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** 圆形勾选标记，size 为直径（dp）。 */
@Composable
fun CheckDot(checked: Boolean, size: Int) {
    // Clipping to a circle before the background makes the fill round; the border uses the same
    // CircleShape and is grey when unchecked.
    Box(
        Modifier
            .size(size.dp)
            .clip(CircleShape)
            .background(if (checked) lorveroRed else Color.Transparent)
            .border(1.dp, if (checked) lorveroRed else Color(0xFFBBBBBB), CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // The check icon is 70% of the diameter, e.g. size 17 gives 11.9dp.
        if (checked) Icon(Icons.Filled.Check, null, tint = Color.White, modifier = Modifier.size((size * 0.7f).dp))
    }
}

/** 品牌区：红色“侨聚通”字标与英文名。 */
@Composable
fun AuthLogo() {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text("侨聚通", color = lorveroRed, fontSize = 34.sp, fontWeight = FontWeight.Black)
        Spacer(Modifier.height(8.dp))
        Text("L O R V E R O", color = Color.Gray, fontSize = 14.sp, fontWeight = FontWeight.Medium)
    }
}

/** 协议勾选行：点圆点切换同意；点书名号打开对应文档（"terms" / "privacy"）。 */
@Composable
fun AgreementRow(agreed: Boolean, onToggle: () -> Unit, onOpenDoc: (String) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // CheckDot has no click of its own, so this box adds one.
        Box(Modifier.clickable(onClick = onToggle)) { CheckDot(checked = agreed, size = 17) }
        Spacer(Modifier.size(8.dp))
        // The lead-in text toggles too; the two titles open documents instead, and 和 is plain
        // text.
        Text("我已阅读并同意", fontSize = 13.sp, color = Color.Gray, modifier = Modifier.clickable(onClick = onToggle))
        Text("《使用协议》", fontSize = 13.sp, color = lorveroRed, modifier = Modifier.clickable { onOpenDoc("terms") })
        Text("和", fontSize = 13.sp, color = Color.Gray)
        Text("《隐私政策》", fontSize = 13.sp, color = lorveroRed, modifier = Modifier.clickable { onOpenDoc("privacy") })
    }
}

/** 登录页“更多 → 帮助”。 */
@Composable
fun HelpDialog(onDismiss: () -> Unit) {
    // Both a tap outside and the 知道了 button call onDismiss; the dialog keeps no state.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("帮助") },
        text = {
            Text(
                "· 使用注册邮箱和密码登录，或通过 Google 继续。\n" +
                    "· 忘记密码：点击“忘记密码”，用注册邮箱收取验证码后设置新密码。\n" +
                    "· 还没有账号：点击“注册账户”，商家可在注册后申请入驻。",
                fontSize = 14.sp,
            )
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("知道了") } },
    )
}
