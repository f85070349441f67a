/*
 * Shows a stateless alert dialog promoting invites. The confirm button calls onClaim, while the
 * dismiss button and any outside dismiss request call onDismiss, so the caller decides when it
 * stops showing.
 */
package com.lorvero.lorvero.ui.invite

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.lorvero.lorvero.ui.theme.LorveroRed

/** 登录后的邀请推广弹窗：去邀请（onClaim）或以后再说。 */
@Composable
fun InvitePromoDialog(onClaim: () -> Unit, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("邀请好友，领取奖励") },
        text = { Text("邀请好友注册并保持活跃，即可获得现金或积分奖励。") },
        confirmButton = { TextButton(onClick = onClaim) { Text("去邀请", color = LorveroRed) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("以后再说", color = Color.Gray) } },
    )
}
