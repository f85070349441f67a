package com.lorvero.lorvero.ui.news

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.lorvero.lorvero.Graph

/**
 * Uploads the selected tip images and then submits the tip.
 * Does nothing when no access token is available.
 */
class NewsTipFormSubmit(
    private val submitting: MutableState<Boolean>,
    private val images: MutableState<List<Uri>>,
    private val context: Context,
    private val title: MutableState<String>,
    private val content: MutableState<String>,
    private val categoryId: MutableState<Int>,
    private val onSubmitted: () -> Unit,
) {
    suspend operator fun invoke() {
        // Returns before touching submitting, so a missing token leaves the form idle with no
        // message.
        val token = Graph.auth.validAccessToken() ?: return
        submitting.value = true
        runCatching {
            val urls = mutableListOf<String>()
            // Uploads run one at a time in selection order; the first failure skips the rest and
            // the tip is not submitted. With no images, urls stays empty.
            for (uri in images.value) {
                val bytes = compress(context, uri)
                urls += NewsService.uploadTipImage(bytes, token)
            }
            NewsService.submitTip(
                token = token,
                title = title.value.trim(),
                content = content.value.trim(),
                images = urls,
                categoryId = categoryId.value,
            )
        }.onSuccess {
            Toast.makeText(context, "提交成功，我们会尽快审核", Toast.LENGTH_LONG).show()
            onSubmitted()
        }.onFailure {
            Toast.makeText(context, it.message ?: "提交失败，请重试", Toast.LENGTH_SHORT).show()
        }
        // Reached after success or failure, since runCatching holds the exception.
        submitting.value = false
    }
}
