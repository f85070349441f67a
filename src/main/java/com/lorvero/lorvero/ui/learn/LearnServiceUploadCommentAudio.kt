package com.lorvero.lorvero.ui.learn

import com.lorvero.lorvero.Graph
import com.lorvero.lorvero.core.str
import com.lorvero.lorvero.ui.learn.LearnService.LearnError
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** 评论语音：OSS 直传（scope=learn_comment），先签名再 PUT。返回 ossKey。 */
internal suspend fun uploadCommentAudio(token: String?, audioBytes: ByteArray): String = withContext(Dispatchers.IO) {
    val body = JSONObject().apply {
        put("action", "simple"); put("scope", "learn_comment")
        put("filename", "comment.m4a"); put("file_size", audioBytes.size); put("mime_type", "audio/mp4")
    }.toString()
    val sign = LearnService.requireSuccess(JSONObject(Graph.api.postJson("/api/v1/oss-upload.php", body, token)))
    // Both ossKey and putUrl are required, so either one missing stops the upload before any bytes
    // are sent.
    val key = sign.str("ossKey") ?: throw LearnError("签名失败")
    val putUrl = sign.str("putUrl") ?: throw LearnError("签名失败")
    // The PUT goes straight to the signed URL without the bearer token, with the same content type
    // declared when signing.
    LearnService.ossHttp.newCall(Request.Builder().url(putUrl).put(audioBytes.toRequestBody("audio/mp4".toMediaType())).build()).execute().use { r ->
        if (!r.isSuccessful) throw LearnError("录音上传失败(${r.code})")
    }
    key
}
