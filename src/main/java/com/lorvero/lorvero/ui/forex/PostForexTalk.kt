/*
 * Publishes a forex talk post. It first needs a valid access token, and without one it shows a
 * login toast and stops. It then compresses and uploads each selected image and sends the trimmed
 * text, base, quote and uploaded image results. On success it calls onPosted, and on failure it
 * toasts the error message. submitting is set back to false both on the no-token return and after
 * the attempt.
 */
package com.lorvero.lorvero.ui.forex

import android.content.Context
import android.net.Uri
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.lorvero.lorvero.Graph
import com.lorvero.lorvero.core.ImageCompress

internal suspend fun postForexTalk(
    context: Context,
    submitting: MutableState<Boolean>,
    imageUris: MutableState<List<Uri>>,
    content: MutableState<String>,
    base: MutableState<String>,
    quote: MutableState<String>,
    onPosted: () -> Unit,
) {
    val token = Graph.auth.validAccessToken()
    if (token == null) {
        Toast.makeText(context, "请先登录", Toast.LENGTH_SHORT).show()
        submitting.value = false
        return
    }
    runCatching {
        // Images that fail to compress or upload are skipped
        val uploaded = buildList<String> {
            imageUris.value.forEachIndexed { index, uri ->
                val (bytes) = ImageCompress.compress(context, uri) ?: return@forEachIndexed
                // Each image's position in the list is sent with its bytes, and a null upload
                // result adds nothing.
                ForexService.uploadTalkImage(bytes, index, token)?.let(::add)
            }
        }
        ForexService.talkPost(
            token,
            content.value.trim(),
            base.value,
            quote.value,
            "mid",
            uploaded,
        )
    }.onSuccess {
        onPosted()
    }.onFailure { e ->
        Toast.makeText(context, e.message ?: "发布失败", Toast.LENGTH_SHORT).show()
    }
    submitting.value = false
}
