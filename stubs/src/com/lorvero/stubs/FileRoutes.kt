/* Stub backend (see StubServer.kt): signed uploads. Hands out PUT URLs on this server and serves the files. */
package com.lorvero.stubs

import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap

class FileRoutes(private val s: StubServer) {
    /** ossKey → bytes */
    val stored = ConcurrentHashMap<String, ByteArray>()
    val types = ConcurrentHashMap<String, String>()
    private val uploads = ConcurrentHashMap<String, MutableMap<Int, ByteArray>>()

    fun urlOf(key: String) = "${s.baseUrl}/files/$key"

    private fun newKey(scope: String, filename: String) =
        "$scope/${s.nextId()}-${filename.replace(Regex("[^A-Za-z0-9._-]"), "_")}"

    private fun etag(b: ByteArray) = MessageDigest.getInstance("MD5").digest(b).joinToString("") { "%02x".format(it) }

    /** PUT /upload/<key>, PUT /part/<uploadId>/<n>, GET /files/<key> */
    fun match(path: String): Map<String, Handler>? = when {
        path.startsWith("/upload/") -> mapOf("" to { r: Req ->
            val key = path.removePrefix("/upload/")
            if (r.method != "PUT") fail("PUT only", 405)
            stored[key] = r.bytes; types[key] = r.headers["content-type"] ?: "application/octet-stream"
            Reply(200, ok("ossKey" to key), mapOf("ETag" to "\"${etag(r.bytes)}\""))
        })
        path.startsWith("/part/") -> mapOf("" to { r: Req ->
            val (id, n) = path.removePrefix("/part/").split('/')
            val parts = uploads[id] ?: fail("no such upload", 404)
            parts[n.toInt()] = r.bytes
            Reply(200, ok(), mapOf("ETag" to "\"${etag(r.bytes)}\""))
        })
        path.startsWith("/files/") -> mapOf("" to { r: Req ->
            val key = path.removePrefix("/files/")
            val b = stored[key] ?: fail("not found", 404)
            Reply(200, b, mapOf("Content-Type" to (types[key] ?: "application/octet-stream")))
        })
        else -> null
    }

    fun register() {
        s.route("/api/v1/oss-upload.php", "simple") { r ->
            r.user()
            val key = newKey(r.param("scope") ?: "media", r.str("filename"))
            ok("ossKey" to key, "putUrl" to "${s.baseUrl}/upload/$key", "cdnUrl" to urlOf(key), "url" to urlOf(key))
        }
        s.route("/api/v1/oss-upload.php", "init") { r ->
            r.user()
            val key = newKey(r.param("scope") ?: "media", r.str("filename"))
            val size = r.str("file_size").toLongOrNull() ?: 0L
            val partSize = 1 shl 20
            val count = maxOf(1, ((size + partSize - 1) / partSize).toInt())
            val id = "u${s.nextId()}"
            uploads[id] = ConcurrentHashMap()
            ok("ossKey" to key, "uploadId" to id, "partSize" to partSize,
                "partUrls" to jsonArray((1..count).map { "${s.baseUrl}/part/$id/$it" }))
        }
        s.route("/api/v1/oss-upload.php", "complete") { r ->
            r.user()
            val parts = uploads.remove(r.need("uploadId")) ?: fail("上传不存在")
            val list = r.json.optJSONArray("parts") ?: fail("缺少 parts")
            val out = java.io.ByteArrayOutputStream()
            for (i in 0 until list.length()) {
                val p = list.getJSONObject(i)
                val b = parts[p.getInt("partNumber")] ?: fail("分片缺失")
                if (p.optString("etag").trim('"') != etag(b)) fail("分片校验失败")
                out.write(b)
            }
            val key = r.need("ossKey")
            stored[key] = out.toByteArray()
            ok("ossKey" to key, "url" to urlOf(key))
        }
        s.route("/api/v1/chat-oss-sign.php") { r ->
            r.user()
            val key = newKey("chat", r.str("filename"))
            ok("putUrl" to "${s.baseUrl}/upload/$key", "cdnUrl" to urlOf(key), "ossKey" to key)
        }
    }
}
