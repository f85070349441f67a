package com.lorvero.lorvero.ui.profile

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.lorvero.lorvero.Graph
import com.lorvero.lorvero.core.ImageCompress
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** 提交身份验证：压缩证件照 + 读取视频 → multipart 上传。 */
internal suspend fun submitIdentityVerify(
    context: Context, img: Uri, vid: Uri, docType: MutableState<String>
): Result<Unit> = runCatching {
    // Stops before any file work when no valid token is available.
    val token = Graph.auth.validAccessToken() ?: throw Exception("登录已失效")
    val (docBytes, _) = ImageCompress.compress(context, img) ?: throw Exception("证件照处理失败")
    // The whole video is read into memory. A null stream throws here and also ends as a failed
    // Result.
    val vidBytes = context.contentResolver.openInputStream(vid)!!.use { it.readBytes() }
    val body = MultipartBody.Builder().setType(MultipartBody.FORM)
        .addFormDataPart("doc_type", docType.value)
        .addFormDataPart("doc_image", "doc.jpg", docBytes.toRequestBody("image/jpeg".toMediaType()))
        .addFormDataPart("selfie_video", "selfie.mp4", vidBytes.toRequestBody("video/mp4".toMediaType()))
        .build()
    val req = Request.Builder()
        .url(Graph.api.baseUrl + "/api/v1/app-identity.php").post(body)
        .header("Authorization", "Bearer $token").build()
    idHttp.newCall(req).execute().use { resp ->
        val json = JSONObject(resp.body?.string().orEmpty())
        // A missing "success" field counts as failure, and a non-JSON body makes JSONObject throw;
        // runCatching turns both into a failed Result.
        if (!json.optBoolean("success")) throw Exception(json.optString("message", "提交失败，请重试"))
    }
}
