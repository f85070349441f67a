/*
 * Publishes a post in a process-wide coroutine scope. It creates the moment on the server, uploads
 * images through signed single PUTs or a video through signed multipart PUTs, then patches the
 * moment with the list of confirmed media. Callers start a run with publish, watch state for
 * progress or failure, and then call retry or dismissFailure. Between those calls, pending holds
 * the last draft together with the application context. publishedTick changes after each success,
 * and localCovers keeps each uploaded video's bitmap under its moment id until clearCover removes
 * it.
 */
package com.lorvero.lorvero.ui.circle

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import com.lorvero.lorvero.Graph
import com.lorvero.lorvero.core.ImageCompress
import com.lorvero.lorvero.ui.publish.OperatorPublishStore
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * 后台发布管理器。
 *
 * 由单例在 app 作用域后台跑完整链路：
 * 创建帖子 → 压缩传图/分片传视频至 OSS → PATCH 关联媒体，进度经 [state] 暴露。
 *
 * 失败可重试（[pending] 暂存草稿）。
 */
object CirclePublishManager {

    /** 待发布草稿。 */
    data class Draft(
        val content: String,
        val imageUris: List<Uri>,
        val videoFile: File?,        // 上传成功后删除
        val videoMime: String?,
        val videoThumb: Bitmap?,    // 视频本地封面，成功后按 momentId 关联
        val visibility: String,
        val location: String?,
        val estado: String?,
        val cidade: String?
    )

    /**
     * Idle means no run is active, Working carries progress text, and Failed carries the message
     * to show; only a successful run or dismissFailure returns the state to Idle.
     */
    sealed class State {
        data object Idle : State()
        data class Working(val text: String) : State()
        data class Failed(val text: String) : State()
    }

    private val _state = MutableStateFlow<State>(State.Idle)
    val state: StateFlow<State> = _state

    /** 每成功发布一次自增。 */
    private val _publishedTick = MutableStateFlow(0)
    val publishedTick: StateFlow<Int> = _publishedTick

    /** 本次会话刚发布的视频封面（momentId→bitmap）。 */
    private val _localCovers = MutableStateFlow<Map<Int, android.graphics.Bitmap>>(emptyMap())
    val localCovers: StateFlow<Map<Int, android.graphics.Bitmap>> = _localCovers

    /**
     * Assigns a new map rather than changing the old one, so the StateFlow emits; when the id is
     * absent it skips the assignment and nothing is emitted.
     */
    fun clearCover(momentId: Int) {
        if (_localCovers.value.containsKey(momentId)) {
            _localCovers.value = _localCovers.value - momentId
        }
    }

    /**
     * Holds the application context rather than the caller's, and is cleared only on success or by
     * dismissFailure, so a failed draft stays available to retry.
     */
    private var pending: Pair<Context, Draft>? = null
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, and the IO dispatcher suits
     * the blocking HTTP calls and file reads inside run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * The write and read timeouts of 120 s allow for large video parts over slow links; the
     * connect timeout is 20 s.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(120, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .build()

    val isWorking: Boolean get() = _state.value is State.Working

    fun publish(context: Context, draft: Draft) {
        val app = context.applicationContext
        pending = app to draft
        _state.value = State.Working("发布中…")
        scope.launch { run(app, draft) }
    }

    /** 失败后用户点重试。 */
    fun retry() {
        // Replays the whole pipeline from step 1, so each retry sends a fresh create request
        // rather than resuming the earlier moment.
        pending?.let { (c, d) -> publish(c, d) }
    }

    fun dismissFailure() {
        pending = null
        _state.value = State.Idle
    }

    private suspend fun run(context: Context, draft: Draft) {
        // A missing token fails at once without throwing; pending is kept, so the user can retry
        // after logging in again.
        val token = Graph.auth.validAccessToken() ?: run {
            _state.value = State.Failed("登录已失效，请重新登录"); return
        }
        try {
            // If a draft has both a video and images, the video wins and the images are never
            // uploaded.
            val mediaType = when {
                draft.videoFile != null -> "video"
                draft.imageUris.isNotEmpty() -> "image"
                else -> "none"
            }
            val api = Graph.api
            // 1) 创建帖子
            val create = JSONObject().apply {
                put("content", draft.content)
                put("media_type", mediaType)
                put("visibility", draft.visibility)
                // publish_as is sent only while OperatorPublishStore has a current target id.
                OperatorPublishStore.currentTargetId?.let { put("publish_as", it) }
                draft.location?.takeIf { it.isNotEmpty() }?.let { put("location", it) }
                draft.estado?.takeIf { it.isNotEmpty() }?.let { put("estado", it) }
                draft.cidade?.takeIf { it.isNotEmpty() }?.let { put("cidade", it) }
            }
            val cRes = JSONObject(api.postJson("/api/v1/moments.php", create.toString(), token))
            if (!cRes.optBoolean("success")) throw PublishError(cRes.optString("message", "发布失败"))
            // optInt gives 0 when moment_id is absent.
            val momentId = cRes.optInt("moment_id")
            val confirmed = JSONArray()

            // 2) 图片
            if (mediaType == "image") {
                draft.imageUris.forEachIndexed { i, uri ->
                    _state.value = State.Working("上传图片 ${i + 1}/${draft.imageUris.size}…")
                    // If an image fails to compress, it is skipped without an error: it is left
                    // out of confirmed while the progress counter still advances, so 3 URIs with
                    // one failure yield 2 media entries.
                    val c = ImageCompress.compress(context, uri) ?: return@forEachIndexed
                    val (bytes, w, h) = c
                    val sign = JSONObject(api.postJson(
                        "/api/v1/oss-upload.php", JSONObject().apply {
                            put("action", "simple"); put("moment_id", momentId)
                            put("filename", "img_$i.jpg"); put("file_size", bytes.size)
                            put("mime_type", "image/jpeg")
                        }.toString(), token))
                    if (!sign.optBoolean("success")) throw PublishError(sign.optString("message", "签名失败"))
                    // For a single upload the ETag is not needed; the server's ossKey is what
                    // identifies the file.
                    putBytes(sign.getString("putUrl"), bytes, "image/jpeg")
                    confirmed.put(JSONObject().apply {
                        put("ossKey", sign.getString("ossKey")); put("type", "image")
                        put("size", bytes.size); put("width", w); put("height", h)
                    })
                }
            }

            // 3) 视频（按服务端给的分片大小上传），完成后删除本地文件
            if (mediaType == "video") {
                // mediaType is "video" only when videoFile is non-null.
                val file = draft.videoFile!!
                val total = file.length()
                if (total <= 0) throw PublishError("视频文件读取失败")
                _state.value = State.Working("上传视频…")
                val init = JSONObject(api.postJson(
                    "/api/v1/oss-upload.php", JSONObject().apply {
                        put("action", "init"); put("moment_id", momentId)
                        // The quicktime MIME type maps to a .mov name and every other type maps to
                        // .mp4; a null MIME type is sent as video/mp4.
                        put("filename", "video." + if (draft.videoMime == "video/quicktime") "mov" else "mp4")
                        put("file_size", total); put("mime_type", draft.videoMime ?: "video/mp4")
                    }.toString(), token))
                if (!init.optBoolean("success")) throw PublishError(init.optString("message", "初始化上传失败"))
                val partSize = init.getInt("partSize")
                val urls = init.getJSONArray("partUrls")
                val parts = JSONArray()
                file.inputStream().use { ins ->
                    val buf = ByteArray(partSize)
                    // There is one part per URL. With total 25 MB, partSize 10 MB and 3 URLs, the
                    // parts read are 10, 10 and 5 MB. The inner loop keeps reading because a
                    // single read may return fewer bytes than asked, and an empty read ends the
                    // loop early.
                    for (i in 0 until urls.length()) {
                        _state.value = State.Working("上传视频 ${i + 1}/${urls.length()}…")
                        var read = 0
                        while (read < partSize) {
                            val n = ins.read(buf, read, partSize - read)
                            if (n < 0) break
                            read += n
                        }
                        if (read <= 0) break
                        // copyOf(read) keeps the last short part from being padded with stale
                        // bytes. No content type is sent, and a missing ETag aborts the run
                        // because complete needs every part's tag.
                        val etag = putBytes(urls.getString(i), buf.copyOf(read), null)
                            ?: throw PublishError("分片上传失败")
                        // Part numbers are 1-based, matching the order of the URLs.
                        parts.put(JSONObject().put("partNumber", i + 1).put("etag", etag))
                    }
                }
                val complete = JSONObject(api.postJson(
                    "/api/v1/oss-upload.php", JSONObject().apply {
                        put("action", "complete"); put("moment_id", momentId)
                        put("ossKey", init.getString("ossKey"))
                        put("uploadId", init.getString("uploadId"))
                        put("parts", parts)
                    }.toString(), token))
                if (!complete.optBoolean("success")) throw PublishError(complete.optString("message", "合并分片失败"))
                confirmed.put(JSONObject().apply {
                    put("ossKey", init.getString("ossKey"))
                    put("type", "video"); put("size", total)
                })
                // The cover is recorded once the merge succeeds, before the patch, so it stays in
                // localCovers even if the patch later fails.
                draft.videoThumb?.let { _localCovers.value = _localCovers.value + (momentId to it) }
            }

            // 4) 关联媒体
            if (mediaType != "none") {
                _state.value = State.Working("完成发布…")
                val patch = JSONObject(api.patchJson(
                    "/api/v1/moments.php", JSONObject().apply {
                        put("moment_id", momentId); put("media", confirmed)
                    }.toString(), token))
                if (!patch.optBoolean("success")) throw PublishError(patch.optString("message", "发布失败"))
            }

            // The local file is deleted only after the media link succeeds. Earlier failures keep
            // it for a retry.
            draft.videoFile?.delete()
            pending = null
            _state.value = State.Idle
            // Incremented only here, after every server step has succeeded.
            _publishedTick.value = _publishedTick.value + 1
        } catch (e: Exception) {
            // Network, JSON and other failures get a generic message, while PublishError keeps the
            // server's text; in both cases pending stays set for retry.
            _state.value = State.Failed((e as? PublishError)?.message ?: "发布失败，请检查网络后重试")
        }
    }

    /** PUT 字节，返回 ETag（响应无该头时为 null）。 */
    private fun putBytes(url: String, data: ByteArray, contentType: String?): String? {
        // A null contentType sends the body with no media type, which the video parts rely on.
        val req = Request.Builder().url(url)
            .put(data.toRequestBody(contentType?.toMediaType())).build()
        http.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) throw PublishError("上传失败(${resp.code})")
            return resp.header("ETag")
        }
    }

    /**
     * Marks errors whose message is meant for the user, so run can tell them apart from unexpected
     * exceptions.
     */
    private class PublishError(message: String) : Exception(message)
}
