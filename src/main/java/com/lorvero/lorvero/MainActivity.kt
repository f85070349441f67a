package com.lorvero.lorvero

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.lorvero.lorvero.core.AppSessionTracker
import com.lorvero.lorvero.core.PushRouteStore
import com.lorvero.lorvero.core.ShareRouteStore
import com.lorvero.lorvero.ui.invite.InviteBindPrompt
import com.lorvero.lorvero.ui.theme.LorveroTheme
import java.io.File

class MainActivity : ComponentActivity() {
    private var foregroundSince: Long = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Push and share extras are handled on cold start here and again in onNewIntent.
        consumePushIntent(intent)
        consumeShareIntent(intent)
        InviteBindPrompt.bumpLaunch(this)
        setContent { LorveroTheme { AppRoot() } }
    }

    override fun onResume() {
        super.onResume()
        AppSessionTracker.begin(this)
        foregroundSince = System.currentTimeMillis()
    }

    override fun onPause() {
        super.onPause()
        AppSessionTracker.end()
        // Zero means there was no onResume since the last pause, so the same span is never counted
        // twice.
        if (foregroundSince > 0) {
            // Whole seconds, truncated. For example, 2,500 ms gives 2.
            val s = ((System.currentTimeMillis() - foregroundSince) / 1000L).toInt()
            InviteBindPrompt.addSeconds(this, s)
            foregroundSince = 0L
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        consumePushIntent(intent)
        consumeShareIntent(intent)
    }

    /* 处理 ACTION_SEND + Intent.EXTRA_STREAM 传入的 content:// URI: 把内容复制到
     * cacheDir 下的临时文件, 再把绝对路径交给 ShareRouteStore. */
    private fun consumeShareIntent(intent: Intent?) {
        val action = intent?.action ?: return
        if (action != Intent.ACTION_SEND) return
        val uri: Uri? = intent.getParcelableExtra(Intent.EXTRA_STREAM)
        if (uri == null) return
        // With the extra removed, handling the same intent again does nothing.
        intent.removeExtra(Intent.EXTRA_STREAM)
        // 流: content:// URI → cacheDir/<文件名或按 mime 推出的名字>
        runCatching {
            val cr = contentResolver
            val mime: String = cr.getType(uri) ?: intent.type ?: ""
            // 优先原始文件名, 没有就按 mime 推
            var name = ""
            cr.query(uri, null, null, null, null)?.use { c ->
                val idx = c.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)
                if (idx >= 0 && c.moveToFirst()) name = c.getString(idx) ?: name
            }
            // 只保留文件名本身, 去掉其中的目录部分
            name = File(name.replace('\\', '/')).name
            if (name.isEmpty()) {
                val ext = when {
                    mime.startsWith("audio/ogg") || mime == "application/ogg" -> "opus"
                    mime.startsWith("audio/") -> mime.removePrefix("audio/")
                    mime == "image/jpeg" -> "jpg"
                    mime.startsWith("image/") -> mime.removePrefix("image/")
                    mime == "application/pdf" -> "pdf"
                    mime == "text/plain" -> "txt"
                    mime.contains("wordprocessingml") -> "docx"
                    else -> "bin"
                }
                name = "shared.$ext"
            }
            val dst = File(cacheDir, "tchat-share-$name")
            // Rejects a name that resolves outside cacheDir. This return leaves
            // consumeShareIntent.
            if (!dst.canonicalPath.startsWith(cacheDir.canonicalPath + File.separator)) return
            // If openInputStream returns null, nothing is stored.
            cr.openInputStream(uri)?.use { input ->
                dst.outputStream().use { output -> input.copyTo(output) }
            } ?: return
            ShareRouteStore.set(dst.absolutePath)
        }
    }

    private fun consumePushIntent(intent: Intent?) {
        if (intent == null) return
        // 从推送 extra 中取出 article_id 和类型交给 PushRouteStore, 取完即移除
        if (intent.hasExtra("push_type")) {
            // A missing or non-numeric id becomes 0.
            val article = intent.getStringExtra("push_article_id")?.toIntOrNull() ?: 0
            PushRouteStore.setArticleId(article)
            intent.removeExtra("push_article_id")
            PushRouteStore.set(intent.getStringExtra("push_type"))
            intent.removeExtra("push_type")
        }
    }
}
