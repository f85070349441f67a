/*
 * Does the SDP offer/answer exchange over HTTP. The local offer is posted as application/sdp with
 * a bearer token, and the response body comes back as the answer SDP.
 */
package com.lorvero.lorvero.ui.interpreter

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** 把 offer SDP 发到 OpenAI WebRTC 端点，换取 answer SDP。 */
internal fun requestAnswerSdp(client: InterpreterClient, offerSdp: String, token: String): String {
    val req = Request.Builder()
        .url("https://api.openai.com/v1/realtime/calls")
        .post(offerSdp.toRequestBody("application/sdp".toMediaType()))
        .header("Authorization", "Bearer $token")
        .header("Content-Type", "application/sdp")
        .build()
    // execute() blocks, so this must run off the main thread. use closes the response. A non-2xx
    // code or a missing body throws IllegalStateException.
    client.http.newCall(req).execute().use { resp ->
        if (!resp.isSuccessful) throw IllegalStateException("连接翻译服务失败(${resp.code})")
        return resp.body?.string() ?: throw IllegalStateException("无应答")
    }
}
