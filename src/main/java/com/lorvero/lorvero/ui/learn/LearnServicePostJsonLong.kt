package com.lorvero.lorvero.ui.learn

import com.lorvero.lorvero.Graph
import com.lorvero.lorvero.ui.learn.LearnService.LearnError
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** 长耗时的 JSON POST，用 longHttp；响应为空时报网络异常。 */
internal suspend fun postJsonLong(path: String, json: String, token: String?): String = withContext(Dispatchers.IO) {
    val req = Request.Builder().url(Graph.api.baseUrl + path).post(json.toRequestBody(LearnService.jsonType))
        .apply { if (token != null) header("Authorization", "Bearer $token") }.build()
    // Any non-empty body is returned whatever the HTTP status; an empty or absent body becomes
    // LearnError.
    LearnService.longHttp.newCall(req).execute().use { (it.body?.string().orEmpty()).ifEmpty { throw LearnError("网络异常，请重试") } }
}
