/*
 * Wraps the publish backend: plain GETs load scenes, navigation groups, a form schema and options,
 * and token-authenticated calls create a resource, upload its media and patch media keys back.
 * Uploads ask the backend to sign storage URLs, PUT the bytes straight to those URLs with the
 * separate ossHttp client, and return the resulting ossKey. The upload calls take a resource field
 * and id, such as the id that create returns. Failures are raised as PublishError, using the
 * server's message when there is one and a fixed fallback text otherwise.
 */
package com.lorvero.lorvero.ui.publish

import com.lorvero.lorvero.Graph
import com.lorvero.lorvero.core.str
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/** 发布服务：场景目录 / 导航 / 表单 schema / 候选项 / 图片（简图）上传签名 / 创建。 */
object PublishApi {

    /**
     * Thrown both for responses whose success flag is false and for failed direct PUTs to storage.
     */
    class PublishError(message: String) : Exception(message)

    // OSS PUT 用独立短超时客户端，所有直传共用。
    private val ossHttp: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()

    suspend fun scenes(): List<PublishScene> {
        val doc = JSONObject(Graph.api.get("/api/v1/app-publish-scenes.php"))
        /**
         * Each array entry is handed to PublishScene.parse; unlike form and options, no success
         * flag is checked here.
         */
        return doc.optJSONArray("scenes").objects().map { PublishScene.parse(it) }
    }

    suspend fun nav(): List<PublishNavGroup> {
        val doc = JSONObject(Graph.api.get("/api/v1/app-publish-nav.php"))
        // Groups and items are mapped in server order; optString fields fall back to a default
        // instead of throwing, while color, icon and icon_url go through str.
        return doc.optJSONArray("groups").objects().map { g ->
            PublishNavGroup(
                title = g.optString("title"),
                items = g.optJSONArray("items").objects().map { n ->
                    PublishNavItem(
                        label = n.optString("label"),
                        color = n.str("color"),
                        icon = n.str("icon"),
                        iconUrl = n.str("icon_url"),
                        scene = n.optString("scene"),
                        direction = n.optString("direction"),
                    )
                },
            )
        }
    }

    suspend fun form(scene: String, direction: String): PublishFormSchema {
        val doc = JSONObject(Graph.api.get("/api/v1/app-publish-form.php?scene=$scene&direction=$direction"))
        // When success is false, this throws before parsing, so callers never get a schema built
        // from an error response.
        if (!doc.optBoolean("success")) throw PublishError(doc.optString("message", "加载失败"))
        return PublishFormSchema.parse(doc)
    }

    suspend fun options(): PublishOptions {
        val doc = JSONObject(Graph.api.get("/api/v1/app-publish-options.php"))
        if (!doc.optBoolean("success")) throw PublishError(doc.optString("message", "加载失败"))
        return PublishOptions.parse(doc)
    }

    /** 发布（创建资源）。返回 创建的资源id + final_status。 */
    suspend fun create(path: String, body: JSONObject, idField: String, token: String): Pair<Int, String> {
        // This writes into the caller's body object, and only when an operator target is set.
        OperatorPublishStore.currentTargetId?.let { body.put("publish_as", it) } // 以当前运营目标身份发布
        val r = Graph.api.postJson(path, body.toString(), token = token)
        val doc = JSONObject(r)
        val id = doc.optInt(idField)
        // The id comes from the field the caller names; a missing field reads as 0. So a reply of
        // {"success":true} with no id still throws.
        if (!doc.optBoolean("success") || id <= 0) throw PublishError(doc.optString("message", "发布失败"))
        // If final_status is missing, the status defaults to "active".
        return id to (doc.str("final_status") ?: "active")
    }

    /** 上传一张简图：签 PUT URL → 直 PUT bytes → 返回 ossKey。 */
    suspend fun uploadImage(resourceField: String, resourceId: Int, index: Int, data: ByteArray, token: String): String {
        val body = JSONObject().apply {
            put("action", "simple"); put(resourceField, resourceId)
            // The file name comes from the index, so index 2 gives photo_2.jpg. file_size is the
            // byte count of data.
            put("filename", "photo_$index.jpg"); put("file_size", data.size); put("mime_type", "image/jpeg")
        }
        val r = Graph.api.postJson("/api/v1/oss-upload.php", body.toString(), token = token)
        val doc = JSONObject(r)
        if (!doc.optBoolean("success")) throw PublishError(doc.optString("message", "图片签名失败"))
        val putUrl = doc.str("putUrl") ?: throw PublishError("图片签名失败")
        // 直 PUT 到签名 URL，.use 关闭响应。
        withContext(Dispatchers.IO) {
            // The blocking execute runs on the IO dispatcher, and any non-2xx reply throws with
            // its HTTP code.
            ossHttp.newCall(
                Request.Builder().url(putUrl).put(data.toRequestBody("image/jpeg".toMediaType())).build()
            ).execute().use { resp ->
                if (!resp.isSuccessful) throw PublishError("图片上传失败(${resp.code})")
            }
        }
        // The key is read from the signing reply, and only after the PUT has succeeded.
        return doc.str("ossKey") ?: throw PublishError("图片签名失败")
    }

    /** PATCH 回填媒资的 ossKey。 */
    suspend fun bindMedia(path: String, body: JSONObject, token: String) {
        val r = Graph.api.patchJson(path, body.toString(), token = token)
        val doc = JSONObject(r)
        // Only the success flag is checked; the reply has no other content that is used.
        if (!doc.optBoolean("success")) throw PublishError(doc.optString("message", "发布失败"))
    }

    // OSS 视频分片上传：初始化 → 逐片直传 → 合并，返回 ossKey。
    suspend fun uploadVideoMultipart(resourceField: String, resourceId: Int, file: File, mime: String, token: String, onProgress: (Int, Int) -> Unit = { _, _ -> }): String {
        val size = file.length()
        // File.length() returns 0 for a missing file, so a missing file is rejected here too.
        if (size <= 0) throw PublishError("视频文件读取失败")
        // 1. 初始化（返回 partSize + 各分片 putUrl）
        val initBody = JSONObject().apply {
            put("action", "init"); put(resourceField, resourceId)
            // video/quicktime gives video.mov, and every other mime gives video.mp4.
            put("filename", "video." + if (mime == "video/quicktime") "mov" else "mp4")
            put("file_size", size); put("mime_type", mime)
        }
        val initDoc = JSONObject(Graph.api.postJson("/api/v1/oss-upload.php", initBody.toString(), token = token))
        if (!initDoc.optBoolean("success")) throw PublishError(initDoc.optString("message", "初始化视频上传失败"))
        // getInt and getJSONArray throw JSONException, not PublishError, when the field is absent.
        val partSize = initDoc.getInt("partSize")
        val partUrls = initDoc.getJSONArray("partUrls")
        // 2. 逐片直传 OSS
        val parts = JSONArray()
        withContext(Dispatchers.IO) {
            file.inputStream().use { input ->
                val buf = ByteArray(partSize)
                for (i in 0 until partUrls.length()) {
                    // Progress is reported 1-based before each part is read, for example (1,3),
                    // (2,3), (3,3).
                    onProgress(i + 1, partUrls.length())
                    var total = 0
                    // read may return fewer bytes than asked for, so this loops until the buffer
                    // is full or the stream ends. For example, a 12 MB file with a 5 MB partSize
                    // gives parts of 5, 5 and 2 MB.
                    while (total < partSize) {
                        val n = input.read(buf, total, partSize - total)
                        if (n < 0) break
                        total += n
                    }
                    // If the file runs out before all URLs are used, the loop stops and fewer
                    // parts are listed.
                    if (total <= 0) break
                    // 响应用 .use 关闭，只取 ETag。
                    val etag = ossHttp.newCall(Request.Builder().url(partUrls.getString(i)).put(buf.copyOf(total).toRequestBody()).build())
                        .execute()
                        .use { resp ->
                            if (!resp.isSuccessful) throw PublishError("视频分片上传失败(${resp.code})")
                            // copyOf(total) trims the reused buffer to the bytes read. A reply
                            // without an ETag ends the upload with an error.
                            resp.header("ETag")
                        } ?: throw PublishError("视频分片上传失败")
                    // partNumber is the URL index plus one, so it matches the order of the signed
                    // URLs.
                    parts.put(JSONObject().put("partNumber", i + 1).put("etag", etag))
                }
            }
        }
        // 3. 合并
        val completeBody = JSONObject().apply {
            put("action", "complete"); put(resourceField, resourceId)
            // Completion needs the ossKey and uploadId from the init reply.
            put("ossKey", initDoc.getString("ossKey")); put("uploadId", initDoc.getString("uploadId"))
            put("parts", parts)
        }
        val doneDoc = JSONObject(Graph.api.postJson("/api/v1/oss-upload.php", completeBody.toString(), token = token))
        if (!doneDoc.optBoolean("success")) throw PublishError(doneDoc.optString("message", "合并视频分片失败"))
        // The returned key comes from the init reply, not from the completion reply.
        return initDoc.getString("ossKey")
    }
}
