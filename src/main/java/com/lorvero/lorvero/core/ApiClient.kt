/*
 * ApiClient sends HTTP requests through one shared OkHttp client on the IO dispatcher and returns
 * the response as text or bytes. Each call builds its URL from baseUrl, which picks one of two
 * base addresses, chosen by time zone or by the lorvero.api.base property. Most calls run inside
 * withFailover, which on an IOException swaps the preferred base once per instance and may retry
 * once, depending on the HTTP method. Text methods go through execute, which rejects an empty body
 * but not a failing status, while the byte methods check the status instead.
 */
package com.lorvero.lorvero.core

import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.io.IOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.UnknownHostException
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * HTTP 网关，通过 Authorization: Bearer <token> 做认证。
 */
class ApiClient {
    // 启动时按时区做一次性选择：America/* 时区走主域，其余时区走备用域名。
    // 设置 lorvero.api.base（"http://host:port" 或 "origin,edge"）把两个基址指到别处，如本机的替身服务。
    private val base = System.getProperty("lorvero.api.base")?.split(',')
    /**
     * With "origin,edge", first() and last() give the two bases; a value without a comma makes
     * both the same string, so a failover retries the same host.
     */
    private val origin = base?.first() ?: "https://primary.example"
    private val edge = base?.last() ?: "https://edge.example"
    /**
     * For example, "Asia/Shanghai" does not start with "America/", so preferEdge starts true and
     * baseUrl returns edge.
     */
    @Volatile private var preferEdge: Boolean = !(TimeZone.getDefault().id.startsWith("America/"))

    // 单会话只自愈一次：首次网络失败时切换主备，之后不再来回切换。
    @Volatile private var failedOver = false
    /**
     * Once failedOver is true, later failures leave preferEdge unchanged, so the base swaps at
     * most once per instance.
     */
    private fun noteNetworkFailure() { if (!failedOver) { failedOver = true; preferEdge = !preferEdge } }

    // 当前首选基址。
    val baseUrl get() = if (preferEdge) edge else origin

    /**
     * Not used inside this class; KotlinJsonAdapterFactory lets it map Kotlin classes by
     * reflection.
     */
    val moshi: Moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()

    /**
     * Every request shares this client: 15 seconds to connect and 30 seconds between reads.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    private val jsonType = "application/json; charset=utf-8".toMediaType()

    /**
     * code holds the HTTP status, or 0 where none is passed.
     */
    class ApiException(message: String, val code: Int = 0) : Exception(message)

    // 网络层 IO 异常时切换主备再试一次。GET 总会重试；非 GET 只在请求发出前就确定连不通
    // (连接/解析/SSL/路由失败)时重试，SocketTimeoutException 等其他异常直接抛出。
    private fun isPreSendFailure(e: IOException) =
        e is ConnectException || e is UnknownHostException ||
            e is SSLException || e is NoRouteToHostException

    /**
     * The retry reads baseUrl again after noteNetworkFailure, so it reaches the other base only if
     * this was the first failure; ApiException is not an IOException, so HTTP-level errors are
     * never retried, and a second IOException propagates.
     */
    private suspend fun <T> withFailover(isGet: Boolean, block: suspend (String) -> T): T {
        return try {
            block(baseUrl)
        } catch (e: IOException) {
            noteNetworkFailure()
            // The swap above still happens before a non-GET rethrows, so the next call uses the
            // other base; a timeout after sending could repeat a write if it were retried.
            if (!isGet && !isPreSendFailure(e)) throw e
            block(baseUrl)
        }
    }

    /**
     * Returns the body whatever the status, so a 4xx or 5xx reply with text comes back normally; a
     * missing or empty body throws with the status code.
     */
    private fun execute(req: Request): String {
        client.newCall(req).execute().use { resp ->
            val s = resp.body?.string() ?: ""
            if (s.isEmpty()) throw ApiException("网络异常，请重试", resp.code)
            return s
        }
    }

    /**
     * A null token sends no Authorization header; this holds for every method here.
     */
    suspend fun get(path: String, token: String? = null): String = withContext(Dispatchers.IO) {
        withFailover(true) { base ->
            val b = Request.Builder().url(base + path)
            if (token != null) b.header("Authorization", "Bearer $token")
            execute(b.build())
        }
    }

    /**
     * Fields are form-encoded in the map's iteration order.
     */
    suspend fun postForm(path: String, form: Map<String, String>, token: String? = null): String = withContext(Dispatchers.IO) {
        withFailover(false) { base ->
            val body = FormBody.Builder().also { for ((k, v) in form) it.add(k, v) }.build()
            val b = Request.Builder().url(base + path).post(body)
            if (token != null) b.header("Authorization", "Bearer $token")
            execute(b.build())
        }
    }

    suspend fun postJson(path: String, json: String, token: String? = null): String = withContext(Dispatchers.IO) {
        withFailover(false) { base ->
            val b = Request.Builder().url(base + path).post(json.toRequestBody(jsonType))
            if (token != null) b.header("Authorization", "Bearer $token")
            execute(b.build())
        }
    }

    // 直接拿二进制响应；非 2xx 抛 ApiException
    suspend fun getBytes(path: String, token: String? = null): ByteArray = withContext(Dispatchers.IO) {
        // isSuccessful covers 200 to 299; a null body throws with code 0.
        withFailover(true) { base ->
            val b = Request.Builder().url(base + path)
            if (token != null) b.header("Authorization", "Bearer $token")
            client.newCall(b.build()).execute().use { resp ->
                if (!resp.isSuccessful) throw ApiException("HTTP ${resp.code}", resp.code)
                resp.body?.bytes() ?: throw ApiException("空响应")
            }
        }
    }

    // 通用 multipart 媒体上传：额外文本字段 + 一个文件字段。
    suspend fun postMedia(
        path: String,
        bytes: ByteArray,
        fields: Map<String, String> = emptyMap(),
        fieldName: String = "media",
        fileName: String = "media.bin",
        mime: String = "application/octet-stream",
        token: String? = null,
    ): String = withContext(Dispatchers.IO) {
        // Not wrapped in withFailover, so a network error propagates without a retry and does not
        // swap the base.
        val mb = MultipartBody.Builder().setType(MultipartBody.FORM)
        for ((k, v) in fields) mb.addFormDataPart(k, v)
        // The offset 0 and bytes.size send the whole array under the given MIME type.
        mb.addFormDataPart(fieldName, fileName, bytes.toRequestBody(mime.toMediaType(), 0, bytes.size))
        val b = Request.Builder().url(baseUrl + path).post(mb.build())
        if (token != null) b.header("Authorization", "Bearer $token")
        execute(b.build())
    }

    // JSON 请求体发出去，直接拿二进制响应；非 2xx 抛 ApiException
    suspend fun postJsonBytes(path: String, json: String, token: String? = null): ByteArray = withContext(Dispatchers.IO) {
        // Checks status like getBytes, but as a non-GET it retries only on connect, DNS, SSL or
        // routing failures.
        withFailover(false) { base ->
            val b = Request.Builder().url(base + path).post(json.toRequestBody(jsonType))
            if (token != null) b.header("Authorization", "Bearer $token")
            client.newCall(b.build()).execute().use { resp ->
                if (!resp.isSuccessful) throw ApiException("HTTP ${resp.code}", resp.code)
                resp.body?.bytes() ?: throw ApiException("空响应")
            }
        }
    }

    // multipart：可选的 JPEG 图片字段 + 文本字段（bytes 为 null 时只发文本字段）
    suspend fun postImage(
        path: String,
        bytes: ByteArray? = null,
        fields: Map<String, String> = emptyMap(),
        fieldName: String = "image",
        fileName: String = "q.jpg",
        token: String? = null,
    ): String = withContext(Dispatchers.IO) {
        // Also built without failover; the file part is added only when bytes is non-null and is
        // always labelled image/jpeg.
        val mb = MultipartBody.Builder().setType(MultipartBody.FORM)
        for ((k, v) in fields) mb.addFormDataPart(k, v)
        if (bytes != null) mb.addFormDataPart(fieldName, fileName,
            bytes.toRequestBody("image/jpeg".toMediaType(), 0, bytes.size))
        val b = Request.Builder().url(baseUrl + path).post(mb.build())
        if (token != null) b.header("Authorization", "Bearer $token")
        execute(b.build())
    }

    suspend fun patchJson(path: String, json: String, token: String? = null): String = withContext(Dispatchers.IO) {
        withFailover(false) { base ->
            val b = Request.Builder().url(base + path).patch(json.toRequestBody(jsonType))
            if (token != null) b.header("Authorization", "Bearer $token")
            execute(b.build())
        }
    }

    /**
     * The JSON is sent as the body of the DELETE request.
     */
    suspend fun deleteJson(path: String, json: String, token: String? = null): String = withContext(Dispatchers.IO) {
        withFailover(false) { base ->
            val b = Request.Builder().url(base + path).delete(json.toRequestBody(jsonType))
            if (token != null) b.header("Authorization", "Bearer $token")
            execute(b.build())
        }
    }
}
