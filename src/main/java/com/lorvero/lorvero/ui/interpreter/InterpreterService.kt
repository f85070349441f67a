/*
 * Wraps each action of the interpreter HTTP endpoint as a suspend function that builds a JSON body
 * or query string, sends it with the caller's token through the shared Graph.api client, and maps
 * the reply into small data classes. The data-returning calls except access pass the parsed reply
 * through requireSuccess, so a failed reply surfaces as InterpError. The recording calls
 * turnAppend, turnAnn, sessionEnd and sessionUpdate wrap only the request in runCatching and
 * return nothing, so callers never learn whether they worked. The sessionId returned by
 * sessionStart is the value the annotate, turn, end, update and detail calls send back.
 */
package com.lorvero.lorvero.ui.interpreter

import com.lorvero.lorvero.Graph
import com.lorvero.lorvero.core.str
import org.json.JSONArray
import org.json.JSONObject

/**
 * 口译接口客户端 —— 调用 app-interpreter.php 的各个 action。
 * 所有请求走 Graph 单例的 ApiClient。
 */
object InterpreterService {

  /**
   * Every call appends an action query parameter to this path, and sessionDetail adds session_id
   * as well.
   */
  private const val BASE = "/api/v1/app-interpreter.php"

  /**
   * Thrown only by requireSuccess in the code shown here.
   */
  class InterpError(message: String) : Exception(message)

  /** 访问开关：enabled 与 full_model 两个标志。 */
  data class Access(val enabled: Boolean, val fullModel: Boolean)

  /**
   * Fields are read with optInt and optString, so a missing key yields 0 or an empty string rather
   * than an error.
   */
  data class StartResp(
    val sessionId: Int,
    val token: String,
    val model: String,
    val promptZhPt: String,
    val promptPtZh: String,
  )

  data class AnnotateResp(
    val flag: Boolean,
    val tone: String,
    val sub: String,
    val replies: List<String>,  // 已滤掉空串
  )

  data class HistorySession(
    val id: Int,
    val sceneTitle: String,
    val turns: Int,
    val preview: String,
    val title: String = "",
    val pinned: Boolean = false,
    val timeLabel: String,
  )

  data class DetailTurn(
    val direction: String,
    val original: String,
    val translated: String,
    val annFlag: Boolean,
    val annTone: String,
    val annSub: String,
    val annReplies: List<String>,
  )

  /** 场景：key 发给服务端，title 为显示标题。 */
  enum class Scene(val key: String, val title: String) {
    GENERAL("general", "日常沟通"),
    SHOP("shop", "店铺买卖 · 砍价"),
    RENT("rent", "租房 · 房东"),
    HEALTH("health", "看病 · 药房"),
    DOCS("docs", "证件 · 政务"),
    WORK("work", "招工 · 员工"),
    ECOMMERCE("ecommerce", "电商 · 网店"),
  }

  /** success=false 时抛 InterpError，message 取服务端 message，缺省为「请求失败」。 */
  private fun requireSuccess(o: JSONObject): JSONObject {
    // optBoolean defaults to false, so a reply without a success key counts as a failure.
    if (!o.optBoolean("success", false)) {
      // If o.str gives no message, the fixed fallback text is used.
      throw InterpError(o.str("message") ?: "请求失败")
    }
    return o
  }

  /** 读取访问开关（不校验 success）。 */
  suspend fun access(token: String): Access {
    val resp = Graph.api.get("$BASE?action=access", token)
    // A body that is not JSON throws JSONException here; an error reply that lacks both flags
    // yields Access(false, false), because no success check is made.
    val obj = JSONObject(resp)
    return Access(
      enabled = obj.optBoolean("enabled", false),
      fullModel = obj.optBoolean("full_model", false),
    )
  }

  /** 语音合成：提交 text 与 lang，返回响应字节。 */
  suspend fun tts(text: String, lang: String, token: String): ByteArray {
    // lang is sent exactly as given; the return value is the raw response bytes from
    // postJsonBytes.
    val body = JSONObject().put("text", text).put("lang", lang).toString()
    return Graph.api.postJsonBytes("$BASE?action=tts", body, token)
  }

  /**
   * 开启会话。resumeSessionId > 0 时带上 resume_session_id 以复用该会话。
   * 返回会话 id、token、model 与两个方向的 prompt。
   */
  suspend fun sessionStart(
    scene: String,
    modelTier: String,
    resumeSessionId: Int,
    token: String,
  ): StartResp {
    val body = JSONObject().put("scene", scene).put("model_tier", modelTier).apply {
      // Only a positive id is sent, so 0 or a negative value asks for a new session with no resume
      // key.
      if (resumeSessionId > 0) put("resume_session_id", resumeSessionId)
    }.toString()
    val resp = Graph.api.postJson("$BASE?action=session_start", body, token)
    val o = requireSuccess(JSONObject(resp))
    return StartResp(
      sessionId = o.optInt("session_id"),
      token = o.optString("token"),
      model = o.optString("model"),
      promptZhPt = o.optString("prompt_zh_pt"),
      promptPtZh = o.optString("prompt_pt_zh"),
    )
  }

  /**
   * 语境标注：提交当前原话 text 与最近对话 history（每项为 (who, text)），
   * 返回 flag + tone + sub + replies。
   */
  suspend fun annotate(
    sessionId: Int,
    text: String,
    history: List<Pair<String, String>>,
    token: String,
  ): AnnotateResp {
    val histArr = JSONArray()
    // Each pair becomes an object with who and text, in list order.
    history.forEach { (who, t) -> histArr.put(JSONObject().put("who", who).put("text", t)) }
    val body = JSONObject()
      .put("session_id", sessionId)
      .put("text", text)
      .put("history", histArr)
      .toString()
    val resp = Graph.api.postJson("$BASE?action=annotate", body, token)
    val o = requireSuccess(JSONObject(resp))
    val replies = ArrayList<String>()
    o.optJSONArray("replies")?.let { arr ->
      for (i in 0 until arr.length()) {
        val r = arr.optString(i)
        // Empty strings are dropped, so replies ["a", "", "b"] become [a, b].
        if (r.isNotEmpty()) replies.add(r)
      }
    }
    return AnnotateResp(
      flag = o.optBoolean("flag"),
      tone = o.optString("tone"),
      sub = o.optString("sub"),
      replies = replies,
    )
  }

  /** 追加一轮对话（原文 + 译文）。失败静默。 */
  suspend fun turnAppend(
    sessionId: Int,
    seq: Int,
    direction: String,
    original: String,
    translated: String,
    token: String,
  ) {
    val body = JSONObject()
      .put("session_id", sessionId)
      .put("seq", seq)
      .put("dir", direction)
      .put("original", original)
      .put("translated", translated)
      .toString()
    // Only the request is guarded; the response is discarded and any exception it throws is
    // swallowed.
    runCatching { Graph.api.postJson("$BASE?action=turn_append", body, token) }
  }

  /** 把标注结果挂到第 seq 轮。失败静默。 */
  suspend fun turnAnn(
    sessionId: Int,
    seq: Int,
    flag: Boolean,
    tone: String,
    sub: String,
    replies: List<String>,
    token: String,
  ) {
    val ann = JSONObject()
      .put("flag", flag)
      .put("tone", tone)
      .put("sub", sub)
      .put("replies", JSONArray(replies))
    val body = JSONObject()
      .put("session_id", sessionId)
      .put("seq", seq)
      .put("ann", ann)
      .toString()
    runCatching { Graph.api.postJson("$BASE?action=turn_ann", body, token) }
  }

  /**
   * 结束会话，上传本场逐轮记录：{dir,original,translated,ann?:{flag,tone,sub,replies[]}}。
   * 原文与译文都为空的轮跳过；仅 flag=true 的标注随附。dir 归一为 pt2zh/zh2pt。失败静默。
   */
  suspend fun sessionEnd(sessionId: Int, transcript: List<InterpreterClient.Turn>, token: String) {
    val arr = JSONArray()
    for (t in transcript) {
      // A turn is skipped only when both texts are empty; a turn with just one of them is still
      // uploaded.
      if (t.original.isEmpty() && t.translated.isEmpty()) continue
      val o = JSONObject()
        .put("dir", if (t.direction == InterpreterClient.Direction.PT2ZH) "pt2zh" else "zh2pt")
        .put("original", t.original)
        .put("translated", t.translated)
      t.annotation?.let { a ->
        if (a.flag) {
          val ann = JSONObject().put("flag", true).put("tone", a.tone).put("sub", a.sub)
          val replies = JSONArray()
          a.replies.forEach { replies.put(it) }
          ann.put("replies", replies)
          o.put("ann", ann)
        }
      }
      arr.put(o)
    }
    val body = JSONObject().put("session_id", sessionId).put("transcript", arr).toString()
    runCatching { Graph.api.postJson("$BASE?action=session_end", body, token) }
  }

  /** 对会话执行 op，title 非空时一并提交。失败静默。 */
  suspend fun sessionUpdate(sessionId: Int, op: String, title: String? = null, token: String) {
    val body = JSONObject().put("session_id", sessionId).put("op", op).apply {
      // Only null omits the title; an empty string is still sent as a title.
      if (title != null) put("title", title)
    }.toString()
    runCatching { Graph.api.postJson("$BASE?action=session_update", body, token) }
  }

  /** 历史会话列表。 */
  suspend fun history(token: String): List<HistorySession> {
    val resp = Graph.api.get("$BASE?action=history", token)
    val o = requireSuccess(JSONObject(resp))
    val out = ArrayList<HistorySession>()
    o.optJSONArray("sessions")?.let { arr ->
      for (i in 0 until arr.length()) {
        // Entries that are not JSON objects are skipped instead of failing the whole list.
        val s = arr.optJSONObject(i) ?: continue
        out.add(
          HistorySession(
            id = s.optInt("id"),
            sceneTitle = s.optString("scene_title"),
            turns = s.optInt("turns"),
            preview = s.optString("preview"),
            title = s.optString("title"),
            pinned = s.optBoolean("pinned", false),
            timeLabel = s.optString("time_label"),
          )
        )
      }
    }
    return out
  }

  /** 某会话逐轮详情；ann_flag == 1 视为有标注。 */
  suspend fun sessionDetail(sessionId: Int, token: String): List<DetailTurn> {
    // sessionId is placed directly in the query string.
    val resp = Graph.api.get("$BASE?action=session_detail&session_id=$sessionId", token)
    val o = requireSuccess(JSONObject(resp))
    val out = ArrayList<DetailTurn>()
    o.optJSONArray("turns")?.let { arr ->
      for (i in 0 until arr.length()) {
        val t = arr.optJSONObject(i) ?: continue
        val replies = ArrayList<String>()
        t.optJSONArray("ann_replies")?.let { ar ->
          for (j in 0 until ar.length()) {
            val r = ar.optString(j)
            // As in annotate, empty reply strings are dropped.
            if (r.isNotEmpty()) replies.add(r)
          }
        }
        out.add(
          DetailTurn(
            direction = t.optString("direction"),
            original = t.optString("original"),
            translated = t.optString("translated"),
            annFlag = t.optInt("ann_flag") == 1,
            annTone = t.optString("ann_tone"),
            annSub = t.optString("ann_sub"),
            annReplies = replies,
          )
        )
      }
    }
    return out
  }
}
