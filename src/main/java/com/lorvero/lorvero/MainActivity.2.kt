package com.lorvero.lorvero

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.lorvero.lorvero.core.AppUpdateStore

@Composable
private fun UpdateGateDialog(
    gate: AppUpdateStore.Gate,
    context: Context,
) {
    // Any launch failure, such as no app handling ACTION_VIEW or a malformed url, is swallowed, so
    // tapping update never crashes the screen.
    fun openUrl(url: String) {
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (_: Throwable) {
            // 没有浏览器就算了
        }
    }
    // Gate states other than Soft and Force show no dialog.
    when (gate) {
        is AppUpdateStore.Gate.Soft -> {
            // Back, tapping outside and the later button all call dismissSoft, so every way out of
            // the soft prompt behaves the same.
            AlertDialog(
                onDismissRequest = { AppUpdateStore.dismissSoft() },
                title = { Text("发现新版本") },
                text = { Text(gate.message.ifEmpty { "新版本已发布，建议更新" }) },
                confirmButton = {
                    TextButton(onClick = { openUrl(gate.url) }) { Text("去更新") }
                },
                dismissButton = {
                    TextButton(onClick = { AppUpdateStore.dismissSoft() }) { Text("稍后再说") }
                },
            )
        }
        is AppUpdateStore.Gate.Force -> {
            AlertDialog(
                // 强更：吞掉所有关闭尝试——back/点外面都不让走开
                onDismissRequest = { },
                title = { Text("版本过旧") },
                text = { Text(gate.message.ifEmpty { "当前版本过旧，请更新后继续使用" }) },
                confirmButton = {
                    TextButton(onClick = { openUrl(gate.url) }) { Text("去更新") }
                },
            )
        }
        else -> Unit
    }
}
