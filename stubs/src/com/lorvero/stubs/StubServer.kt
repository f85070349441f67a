/*
 * Stand-in for Lorvero's backend, which can't be had here: a small working replacement of the
 * `/api/...` paths that the app's code calls, written from those callers. State is kept in memory.
 * Run alone with `mvn -q test-compile exec:exec@run-server [-Dstub.port=8080]`; tests start it
 * in-process on a free port. Each area's paths live in a file of their own (`*Routes.kt`).
 */
package com.lorvero.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONArray
import org.json.JSONObject

/** A handler's reply with a status other than 200, or with headers. */
class Reply(val status: Int, val body: Any, val headers: Map<String, String> = emptyMap())

/** Thrown by a handler to answer at once, e.g. `fail("请先登录", 401)`. */
class Halt(val reply: Reply) : RuntimeException()

fun fail(message: String, status: Int = 200, code: String? = null): Nothing =
    throw Halt(Reply(status, JSONObject().put("success", false).put("message", message).put("error", message)
        .also { if (code != null) it.put("code", code) }))

fun ok(vararg pairs: Pair<String, Any?>): JSONObject {
    val o = JSONObject().put("success", true)
    for ((k, v) in pairs) o.put(k, v ?: JSONObject.NULL)
    return o
}

fun jsonArray(items: Iterable<Any?>): JSONArray = JSONArray().also { a -> items.forEach { a.put(it) } }

class Part(val name: String, val fileName: String?, val contentType: String?, val bytes: ByteArray)

class Req(val server: StubServer, val method: String, val path: String, val query: Map<String, String>,
          val headers: Map<String, String>, val bytes: ByteArray) {
    val body: String get() = String(bytes, Charsets.UTF_8)
    private val contentType = headers["content-type"] ?: ""
    /** The JSON body, or an empty object when the body is not JSON. */
    val json: JSONObject by lazy {
        val t = body.trim()
        if (t.startsWith("{")) JSONObject(t) else JSONObject()
    }
    val parts: List<Part> by lazy { if (contentType.startsWith("multipart/")) parseMultipart() else emptyList() }
    /** Fields of a form or multipart body. */
    val form: Map<String, String> by lazy {
        when {
            contentType.startsWith("application/x-www-form-urlencoded") -> parseQuery(body)
            else -> parts.filter { it.fileName == null }.associate { it.name to String(it.bytes, Charsets.UTF_8) }
        }
    }
    fun file(name: String): Part? = parts.firstOrNull { it.name == name && it.fileName != null }

    /** A parameter from the query, the JSON body or the form, in that order. */
    fun param(name: String): String? =
        query[name] ?: (if (json.has(name) && !json.isNull(name)) json.get(name).toString() else null) ?: form[name]
    fun int(name: String, def: Int = 0): Int = param(name)?.toIntOrNull() ?: def
    fun str(name: String): String = param(name) ?: ""
    fun need(name: String): String = param(name)?.takeIf { it.isNotBlank() } ?: fail("缺少参数 $name")
    fun bool(name: String): Boolean = param(name).let { it == "1" || it == "true" }

    val token: String? get() = headers["authorization"]?.removePrefix("Bearer ")?.trim()?.ifEmpty { null }
    /** The signed-in user's id, or null. */
    val userId: Int? get() = token?.let { server.auth.userForToken(it) }
    /** The signed-in user's id; answers 401 when there is none. */
    fun user(): Int = userId ?: fail("请先登录", 401, "UNAUTHORIZED")

    private fun parseMultipart(): List<Part> {
        val boundary = contentType.substringAfter("boundary=").trim('"')
        val sep = "--$boundary".toByteArray()
        val out = mutableListOf<Part>()
        var i = indexOf(bytes, sep, 0)
        while (i >= 0) {
            val start = i + sep.size
            if (start + 2 <= bytes.size && bytes[start] == '-'.code.toByte() && bytes[start + 1] == '-'.code.toByte()) break
            val headerEnd = indexOf(bytes, "\r\n\r\n".toByteArray(), start)
            if (headerEnd < 0) break
            val head = String(bytes, start, headerEnd - start, Charsets.UTF_8).trim()
            val next = indexOf(bytes, sep, headerEnd + 4)
            if (next < 0) break
            val content = bytes.copyOfRange(headerEnd + 4, next - 2)
            val disp = head.lines().firstOrNull { it.lowercase().startsWith("content-disposition") } ?: ""
            val ct = head.lines().firstOrNull { it.lowercase().startsWith("content-type") }?.substringAfter(':')?.trim()
            val name = Regex("name=\"([^\"]*)\"").find(disp)?.groupValues?.get(1) ?: ""
            val fileName = Regex("filename=\"([^\"]*)\"").find(disp)?.groupValues?.get(1)
            out += Part(name, fileName, ct, content)
            i = next
        }
        return out
    }

    private fun indexOf(a: ByteArray, b: ByteArray, from: Int): Int {
        outer@ for (i in from..a.size - b.size) {
            for (j in b.indices) if (a[i + j] != b[j]) continue@outer
            return i
        }
        return -1
    }
}

fun parseQuery(q: String?): Map<String, String> =
    q?.split('&')?.filter { it.isNotEmpty() }?.associate {
        val k = it.substringBefore('=')
        URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
    } ?: emptyMap()

typealias Handler = (Req) -> Any

class StubServer(port: Int = 0) {
    private val http: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    /** path → action ("" for any) → handler */
    private val routes = ConcurrentHashMap<String, MutableMap<String, Handler>>()
    private val ids = AtomicInteger(1000)

    fun nextId(): Int = ids.incrementAndGet()
    val port: Int get() = http.address.port
    val baseUrl: String get() = "http://127.0.0.1:$port"

    /** Mail that would leave the server (e.g. verification codes): printed and kept for readers. */
    val outbox = java.util.concurrent.CopyOnWriteArrayList<Pair<String, String>>()
    fun send(to: String, text: String) {
        outbox += to to text
        println("[stub-server] mail to $to: $text")
    }

    /** Registers [h] for [path]; with [action], only for requests whose `action` parameter matches. */
    fun route(path: String, action: String = "", h: Handler) {
        routes.getOrPut(path) { ConcurrentHashMap() }[action] = h
    }

    val auth = AuthRoutes(this)
    val files = FileRoutes(this)
    val learn = LearnRoutes(this)
    val messages = MessagesRoutes(this)
    val interpreter = InterpreterRoutes(this)
    val news = NewsRoutes(this)
    val home = HomeRoutes(this)
    val publish = PublishRoutes(this)
    val merchants = MerchantRoutes(this)
    val shop = ShopRoutes(this, merchants)
    val agent = AgentRoutes(this)
    val circle = CircleRoutes(this)
    val forex = ForexRoutes(this)
    val profile = ProfileRoutes(this, forex)

    init {
        auth.register()
        files.register()
        // Each area's routes (one file per area, e.g. NewsRoutes(this).register()):
        news.register()
        home.register()
        publish.register()
        forex.register()
        profile.register()
        learn.register()
        messages.register()
        interpreter.register()
        merchants.register()
        shop.register()
        agent.register()
        circle.register()
        http.executor = Executors.newFixedThreadPool(8)
        http.createContext("/") { ex -> handle(ex) }
    }

    fun start(): StubServer { http.start(); return this }
    fun stop() = http.stop(0)

    private fun handle(ex: HttpExchange) {
        val reply = try {
            val headers = ex.requestHeaders.entries.associate { it.key.lowercase() to (it.value.firstOrNull() ?: "") }
            val req = Req(this, ex.requestMethod, ex.requestURI.path, parseQuery(ex.requestURI.rawQuery), headers,
                ex.requestBody.readBytes())
            val byAction = routes[req.path] ?: files.match(req.path)
            if (byAction == null) Reply(404, JSONObject().put("success", false).put("message", "not found: ${req.path}"))
            else {
                val action = req.param("action") ?: ""
                val h = byAction[action] ?: byAction[""] ?: fail("unknown action: $action")
                when (val r = h(req)) { is Reply -> r; else -> Reply(200, r) }
            }
        } catch (h: Halt) {
            h.reply
        } catch (e: Exception) {
            e.printStackTrace()
            Reply(500, JSONObject().put("success", false).put("message", e.toString()))
        }
        val bytes = when (val b = reply.body) {
            is ByteArray -> b
            else -> b.toString().toByteArray(Charsets.UTF_8)
        }
        reply.headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
        if (reply.body !is ByteArray && !reply.headers.containsKey("Content-Type"))
            ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(reply.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
}

fun main(args: Array<String>) {
    val server = StubServer(args.firstOrNull()?.toIntOrNull() ?: 8080).start()
    println("[stub-server] listening on ${server.baseUrl}")
}
