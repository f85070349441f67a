/*
 * Wraps the learning module's server calls, all sent to one endpoint and routed by an action query
 * parameter, then parses each reply into a result type or a plain value. Quick calls go through
 * Graph.api. Slower ones, such as scoring, AI replies, comment posting and voice tutor sessions,
 * go through postJsonLong, which uses longHttp on the IO dispatcher. Most replies pass through
 * requireSuccess, while the comment, qa_turn and tutor-start calls require an explicit true
 * success flag. A voice comment takes two calls in order: uploadCommentAudio signs and PUTs the
 * audio to OSS, and its key is then passed to itemCommentPostAudio.
 */
package com.lorvero.lorvero.ui.learn

import com.lorvero.lorvero.Graph
import com.lorvero.lorvero.core.str
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * 学习模块与服务端 `api/v1/app-learn.php` 的接口封装。
 *
 * 所有动作都以 `action=` 参数路由到同一个端点,响应解析成对应的数据类型。
 */
object LearnService {
    /**
     * Thrown when the server reports failure, a sign reply lacks a field, the OSS PUT fails, or a
     * long request returns an empty body. The message is the server's message when present,
     * otherwise a fixed fallback.
     */
    class LearnError(message: String) : Exception(message)

    /**
     * A relative path. postJsonLong prefixes it with Graph.api.baseUrl, while every other call
     * hands it to Graph.api as is.
     */
    private const val BASE = "/api/v1/app-learn.php"

    /** 耗时较长的请求(评分、AI 回复等)所用的客户端。 */
    internal val longHttp = OkHttpClient.Builder()
        .connectTimeout(20L, TimeUnit.SECONDS)
        .writeTimeout(30L, TimeUnit.SECONDS)
        .readTimeout(45L, TimeUnit.SECONDS)
        .build()

    /**
     * Content type for every body sent by postJsonLong.
     */
    internal val jsonType = "application/json; charset=utf-8".toMediaType()

    /** 上传音频到 OSS 所用的客户端。 */
    internal val ossHttp = OkHttpClient.Builder()
        .connectTimeout(15L, TimeUnit.SECONDS)
        .writeTimeout(30L, TimeUnit.SECONDS)
        .build()

    // ── JSON 辅助 ──────────────────────────────────────────────
    internal fun requireSuccess(o: JSONObject): JSONObject {
        // The success flag defaults to true, so a reply with no success key passes and only an
        // explicit false throws. For example, {"items":[]} passes, and
        // {"success":false,"message":"x"} throws LearnError("x").
        if (!o.optBoolean("success", true)) throw LearnError(o.str("message") ?: "请求失败")
        // Returns the same object so callers can read fields from it straight away.
        return o
    }

    // ─────────────────────────  动作  ─────────────────────────

    /** 首页概览 (action=home)。 */
    suspend fun home(token: String?): LearnHomeResp =
        LearnHomeResp.parse(JSONObject(Graph.api.get("$BASE?action=home", token = token)))

    /** 课程详情 (action=course),可按场景筛选。 */
    suspend fun course(courseId: Int, scene: String? = null, token: String?): LearnCourseResp {
        // courseId goes into the query unencoded because it is an Int.
        var path = "$BASE?action=course&course_id=$courseId"
        // A null or empty scene leaves the parameter out entirely. Otherwise it is form-encoded,
        // so "na rua" becomes "na+rua".
        if (!scene.isNullOrEmpty()) path += "&scene=" + URLEncoder.encode(scene, "UTF-8")
        // This reply is not checked with requireSuccess before parsing.
        return LearnCourseResp.parse(JSONObject(Graph.api.get(path, token = token)))
    }

    /** 单元详情 (action=unit)。 */
    suspend fun unit(unitId: Int, token: String?): LearnUnitResp =
        LearnUnitResp.parse(JSONObject(Graph.api.get("$BASE?action=unit&unit_id=$unitId", token = token)))

    /** 上传一段 base64 录音并取得评分 (action=score)。 */
    suspend fun score(itemId: Int, audioBase64: String, format: String, token: String?): LearnScoreResp {
        // The recording travels inline as base64 in the JSON body, which is why the long-timeout
        // client is used.
        val body = JSONObject().apply {
            put("item_id", itemId)
            put("audio", audioBase64)
            put("format", format)
        }
        // postJsonLong throws LearnError on an empty body. A body that is not JSON makes the
        // JSONObject constructor throw JSONException.
        val o = requireSuccess(JSONObject(postJsonLong("$BASE?action=score", body.toString(), token)))
        return LearnScoreResp.parse(o)
    }

    /** 把条目记入错词本 (action=item_defect)。 */
    suspend fun itemDefect(itemId: Int, token: String?) {
        // Nothing is returned, so success means only that no exception was thrown.
        val body = JSONObject().put("item_id", itemId).toString()
        requireSuccess(JSONObject(Graph.api.postJson("$BASE?action=item_defect", body, token)))
    }

    /** 上报学习会话心跳 (action=session_ping)。失败时忽略。 */
    suspend fun pingSession(token: String?) {
        // Any exception from building or sending the heartbeat is caught and dropped, and the
        // reply is never read, so this call never fails for the caller.
        runCatching {
            val body = JSONObject().put("platform", "android").toString()
            Graph.api.postJson("$BASE?action=session_ping", body, token)
        }
    }

    /** 错词本列表 (action=defects)。 */
    suspend fun defects(token: String?): List<LearnDefectItem> {
        // A missing items array yields an empty list rather than an error.
        val o = requireSuccess(JSONObject(Graph.api.get("$BASE?action=defects", token = token)))
        val arr = o.optJSONArray("items") ?: JSONArray()
        // Entries that are not objects are skipped through continue, and entries whose parse
        // returns null are dropped. For [{…},5,{…}], only the two objects are parsed.
        return buildList { for (i in 0 until arr.length()) LearnDefectItem.parse(arr.optJSONObject(i) ?: continue)?.let { add(it) } }
    }

    /** 读取发音判定的严格度与阈值 (action=strictness_get)。 */
    suspend fun strictnessGet(token: String?): Pair<String, Int> {
        val o = requireSuccess(JSONObject(Graph.api.get("$BASE?action=strictness_get", token = token)))
        // Missing fields fall back to "low" and 40.
        return o.optString("pronunciation_strictness", "low") to o.optInt("pronunciation_threshold", 40)
    }

    /** 设置发音判定的严格度 (action=strictness_set)。返回新的阈值。 */
    suspend fun strictnessSet(tier: LearnStrictness, token: String?): Int {
        // tier.raw is the value sent to the server.
        val body = JSONObject().put("pronunciation_strictness", tier.raw).toString()
        val o = requireSuccess(JSONObject(Graph.api.postJson("$BASE?action=strictness_set", body, token)))
        // Reads the threshold with no default, so a reply without it returns 0.
        return o.optInt("pronunciation_threshold")
    }

    /** 提交学习需求调查 (action=survey_submit)。 */
    suspend fun surveySubmit(levelStart: String, scenes: List<String>, dailyGoalMin: Int, monthsInBrazil: Int, token: String?) {
        // scenes is sent as a JSON array, so an empty list sends [].
        val body = JSONObject().apply {
            put("level_start", levelStart)
            put("scenes", JSONArray(scenes))
            put("daily_goal_min", dailyGoalMin)
            put("months_in_brazil", monthsInBrazil)
        }
        requireSuccess(JSONObject(Graph.api.postJson("$BASE?action=survey_submit", body.toString(), token)))
    }

    /** 针对一次拼词作答取得讲解 (action=wordbank_explain)。 */
    suspend fun wordbankExplain(itemId: Int, attempt: List<String>, token: String?): String {
        // The attempt tokens keep their list order inside the JSON array.
        val body = JSONObject().apply { put("item_id", itemId); put("attempt", JSONArray(attempt)) }
        val o = requireSuccess(JSONObject(postJsonLong("$BASE?action=wordbank_explain", body.toString(), token)))
        // Returns "" when the explanation field is absent.
        return o.optString("explanation")
    }

    // ── 搜索与收藏 ──

    /** 按关键词搜索条目 (action=search)。 */
    suspend fun searchItems(q: String, token: String?): List<LearnSearchHit> {
        // The query is form-encoded, so "bom dia" becomes "bom+dia".
        val enc = URLEncoder.encode(q, "UTF-8")
        val o = requireSuccess(JSONObject(Graph.api.get("$BASE?action=search&q=$enc", token = token)))
        val arr = o.optJSONArray("results") ?: JSONArray()
        return buildList { for (i in 0 until arr.length()) LearnSearchHit.parse(arr.optJSONObject(i) ?: continue)?.let { add(it) } }
    }

    /** 已收藏的条目 id (action=fav_ids)。 */
    suspend fun favIds(token: String?): List<Int> {
        val o = requireSuccess(JSONObject(Graph.api.get("$BASE?action=fav_ids", token = token)))
        val arr = o.optJSONArray("ids") ?: JSONArray()
        // The list keeps the array's length. Any entry that is not numeric becomes 0 through
        // optInt.
        return List(arr.length()) { arr.optInt(it) }
    }

    /** 收藏/取消收藏 (action=fav_toggle)。返回操作后是否已收藏。 */
    suspend fun favToggle(itemId: Int, token: String?): Boolean {
        val body = JSONObject().put("item_id", itemId).toString()
        val o = requireSuccess(JSONObject(Graph.api.postJson("$BASE?action=fav_toggle", body, token)))
        // Returns false when the favorited field is missing.
        return o.optBoolean("favorited")
    }

    /** 按课程分组的收藏列表 (action=fav_list)。 */
    internal suspend fun favList(token: String?): List<LearnFavCourse> {
        val o = requireSuccess(JSONObject(Graph.api.get("$BASE?action=fav_list", token = token)))
        val arr = o.optJSONArray("courses") ?: JSONArray()
        // Follows the same skip rules as defects: non-object entries and null parses are left out.
        return buildList { for (i in 0 until arr.length()) LearnFavCourse.parse(arr.optJSONObject(i) ?: continue)?.let { add(it) } }
    }

    // ── 条目留言 ──

    /** 条目的留言列表 (action=item_comments)。 */
    suspend fun itemComments(itemId: Int, token: String?): List<LearnComment> {
        val o = requireSuccess(JSONObject(Graph.api.get("$BASE?action=item_comments&item_id=$itemId", token = token)))
        val arr = o.optJSONArray("comments") ?: JSONArray()
        // Non-object entries and null parses are left out, so a damaged entry does not fail the
        // whole list.
        return buildList { for (i in 0 until arr.length()) LearnComment.parse(arr.optJSONObject(i) ?: continue)?.let { add(it) } }
    }

    /** 上传语音留言的音频,返回发表语音留言所需的 oss_key。 */
    suspend fun uploadCommentAudio(audioBytes: ByteArray, token: String?): String =
        withContext(Dispatchers.IO) {
            // Runs on the IO dispatcher. The returned string is the oss_key that
            // itemCommentPostAudio expects. 评论语音：OSS 直传（scope=learn_comment），先签名再 PUT。
            val body = JSONObject().apply {
                // Here "action" sits in the JSON body for the separate upload endpoint, not in the
                // query string. file_size is the exact byte count being PUT.
                put("action", "simple"); put("scope", "learn_comment")
                put("filename", "comment.m4a"); put("file_size", audioBytes.size); put("mime_type", "audio/mp4")
            }.toString()
            // The sign request carries the user's token. The later PUT does not.
            val sign = requireSuccess(JSONObject(Graph.api.postJson("/api/v1/oss-upload.php", body, token)))
            // Both ossKey and putUrl are needed. If either is missing, the call throws before any
            // upload starts.
            val key = sign.str("ossKey") ?: throw LearnError("签名失败")
            val putUrl = sign.str("putUrl") ?: throw LearnError("签名失败")
            // The blocking execute is acceptable because this block runs on Dispatchers.IO. The
            // PUT body uses the same audio/mp4 type as the mime_type in the sign request, and use
            // closes the response.
            ossHttp.newCall(Request.Builder().url(putUrl).put(audioBytes.toRequestBody("audio/mp4".toMediaType())).build()).execute().use { r ->
                if (!r.isSuccessful) throw LearnError("录音上传失败(${r.code})")
            }
            // The key is returned only after the PUT succeeded, so a caller never posts a comment
            // that points at audio that was never uploaded.
            key
        }

    /** 发表文字留言 (action=item_comment_post, type=text)。 */
    suspend fun itemCommentPost(itemId: Int, content: String, parentId: Int? = null, token: String?): CommentPostResult {
        // A null parentId posts a top-level comment. A non-null one sends parent_id so the comment
        // becomes a reply.
        val body = JSONObject().apply {
            put("item_id", itemId); put("type", "text"); put("content", content)
            if (parentId != null) put("parent_id", parentId)
        }
        // Unlike requireSuccess, a missing success field counts as failure here.
        val o = JSONObject(postJsonLong("$BASE?action=item_comment_post", body.toString(), token))
        if (!o.optBoolean("success")) throw LearnError(o.str("message") ?: "发表失败")
        // commentId is 0 if absent, and status defaults to "active". The message is kept even on
        // success so the caller can show it.
        return CommentPostResult(o.optInt("comment_id"), o.optString("status", "active"), o.str("message"))
    }

    /** 发表语音留言——先用 [uploadCommentAudio] 取得 oss_key。 */
    suspend fun itemCommentPostAudio(itemId: Int, ossKey: String, durationSec: Int, parentId: Int? = null, token: String?): CommentPostResult {
        // Mirrors itemCommentPost but sends oss_key and duration_sec in place of text content.
        val body = JSONObject().apply {
            put("item_id", itemId); put("type", "audio"); put("oss_key", ossKey); put("duration_sec", durationSec)
            if (parentId != null) put("parent_id", parentId)
        }
        val o = JSONObject(postJsonLong("$BASE?action=item_comment_post", body.toString(), token))
        // This uses the same strict success rule as text comments.
        if (!o.optBoolean("success")) throw LearnError(o.str("message") ?: "发表失败")
        return CommentPostResult(o.optInt("comment_id"), o.optString("status", "active"), o.str("message"))
    }

    /** 点赞/取消点赞 (action=item_comment_like)。返回 (liked, count)。 */
    suspend fun itemCommentLike(commentId: Int, token: String?): Pair<Boolean, Int> {
        // The same call both likes and unlikes, so the server decides the new state.
        val body = JSONObject().put("comment_id", commentId).toString()
        val o = requireSuccess(JSONObject(Graph.api.postJson("$BASE?action=item_comment_like", body, token)))
        // Returns the state after the toggle and the new count. Either defaults to false or 0 if
        // absent.
        return Pair(o.optBoolean("liked"), o.optInt("count"))
    }

    /** 删除自己的留言 (action=item_comment_delete)。 */
    suspend fun itemCommentDelete(commentId: Int, token: String?) {
        val body = JSONObject().put("comment_id", commentId).toString()
        requireSuccess(JSONObject(Graph.api.postJson("$BASE?action=item_comment_delete", body, token)))
    }

    /** 最近一次问答会话,没有则为 null (action=qa_resume)。 */
    suspend fun qaResume(token: String?): LearnQaResumeResp? {
        val o = requireSuccess(JSONObject(Graph.api.get("$BASE?action=qa_resume", token = token)))
        // A missing session, or one that is not an object, returns null and is not treated as an
        // error.
        val s = o.optJSONObject("session") ?: return null
        return LearnQaResumeResp.parse(s)
    }

    /** 文字提问 (action=qa_turn)。sessionId=null 时开新会话。 */
    suspend fun qaTurnText(text: String, sessionId: Int?, token: String?): QaTurnResult {
        val body = JSONObject().apply {
            put("text", text)
            // Leaving out session_id is what asks the server to open a new session.
            if (sessionId != null) put("session_id", sessionId)
        }
        return qaTurnPost(body, token)
    }

    /** 语音提问 (action=qa_turn)。 */
    suspend fun qaTurnAudio(audioBase64: String, format: String, sessionId: Int?, token: String?): QaTurnResult {
        val body = JSONObject().apply {
            put("audio", audioBase64)
            put("format", format)
            if (sessionId != null) put("session_id", sessionId)
        }
        return qaTurnPost(body, token)
    }

    /** 请求讲解某个条目 (action=qa_turn, 带 explain_mode)。 */
    suspend fun qaTurnExplain(itemId: Int, explainMode: String, sessionId: Int?, token: String?): QaTurnResult {
        val body = JSONObject().apply {
            put("item_id", itemId)
            put("explain_mode", explainMode)
            if (sessionId != null) put("session_id", sessionId)
        }
        return qaTurnPost(body, token)
    }

    /**
     * Shared by the text, audio and explain turns. Each builds its own body, and all three use the
     * same strict success check.
     */
    private suspend fun qaTurnPost(body: JSONObject, token: String?): QaTurnResult {
        val o = JSONObject(postJsonLong("$BASE?action=qa_turn", body.toString(), token))
        if (!o.optBoolean("success")) throw LearnError(o.str("message") ?: "AI暂时没能回复,请重试")
        // The returned sessionId should be passed back into the next turn so the conversation
        // continues.
        return QaTurnResult(o.optInt("session_id"), o.optInt("message_id"), o.optString("reply"))
    }

    /** 取得 AI 消息的朗读音频地址 (action=tutor_message_audio),失败时为 null。 */
    suspend fun tutorMessageAudio(messageId: Int, token: String?): String? {
        val body = JSONObject().put("message_id", messageId).toString()
        // A false success flag returns null instead of throwing. Network errors and empty bodies
        // still throw from postJsonLong.
        val o = JSONObject(postJsonLong("$BASE?action=tutor_message_audio", body, token))
        return if (o.optBoolean("success")) o.str("audio_url") else null
    }

    /** 开始语音陪练会话的结果 (action=group_tutor_start)。 */
    data class GroupTutorStartResult(
        val unlocked: Boolean,
        val itemsDone: Int,
        val itemsTotal: Int,
        val message: String?,
        val sessionId: Int,
        val goal: String,
        val token: String?,
        val model: String?,
        val voice: String?,
        val suggestedMinutes: Int,
        val resumableSessionId: Int?,
    )

    /** 开始语音陪练;给出 resumeSessionId 时续接该会话,否则按课程与分组开新会话。 */
    suspend fun groupTutorStart(
        courseId: Int,
        groupKey: String,
        forceNew: Boolean,
        resumeSessionId: Int?,
        token: String?,
    ): GroupTutorStartResult {
        val body = JSONObject().apply {
            // When resumeSessionId is given, courseId, groupKey and forceNew are ignored and not
            // sent.
            if (resumeSessionId != null) {
                put("resume_session_id", resumeSessionId)
            } else {
                put("course_id", courseId)
                put("group_key", groupKey)
                // force_new is sent only when it is true. A false value is left out of the body.
                if (forceNew) put("force_new", true)
            }
        }
        val o = JSONObject(postJsonLong("$BASE?action=group_tutor_start", body.toString(), token))
        /**
         * A missing or false success flag throws. The unlocked flag is read only after this check.
         */
        if (!o.optBoolean("success")) throw LearnError(o.str("message") ?: "开语音失败")
        /**
         * For resumableSessionId, org.json's isNull is true for both a missing key and a JSON
         * null, and values of 0 or less also become null. So 0 gives null, and 17 gives 17.
         */
        return GroupTutorStartResult(
            unlocked = o.optBoolean("unlocked"),
            itemsDone = o.optInt("items_done"),
            itemsTotal = o.optInt("items_total"),
            message = o.str("message"),
            sessionId = o.optInt("session_id"),
            goal = o.optString("goal"),
            token = o.str("token"),
            model = o.str("model"),
            voice = o.str("voice"),
            suggestedMinutes = o.optInt("suggested_minutes"),
            resumableSessionId = if (!o.isNull("resumable_session_id"))
                o.optInt("resumable_session_id").takeIf { it > 0 } else null,
        )
    }

    /** 语音会话记录中的一轮对话。 */
    data class RealtimeTurn(val role: String, val content: String)

    /** 结束语音会话并保存对话记录与评价 (action=tutor_realtime_end)。 */
    suspend fun tutorRealtimeEnd(
        sessionId: Int, transcript: List<RealtimeTurn>, complete: Boolean, durationSec: Int,
        evaluationSummary: String? = null, evaluationRating: String? = null, token: String?,
    ) {
        /**
         * The transcript turns are sent in list order as objects holding role and content.
         */
        val tr = JSONArray().apply { for (t in transcript) put(JSONObject().apply { put("role", t.role); put("content", t.content) }) }
        val body = JSONObject().apply {
            put("session_id", sessionId); put("transcript", tr); put("complete", complete); put("duration_sec", durationSec)
            // Null or empty evaluation fields are left out rather than sent as empty strings.
            if (!evaluationSummary.isNullOrEmpty()) put("evaluation_summary", evaluationSummary)
            if (!evaluationRating.isNullOrEmpty()) put("evaluation_rating", evaluationRating)
        }
        requireSuccess(JSONObject(postJsonLong("$BASE?action=tutor_realtime_end", body.toString(), token)))
    }

    // ─────────────────────────  内部辅助  ─────────────────────────

    /** 在 IO 线程上发送耗时较长的 JSON POST 请求。 */
    private suspend fun postJsonLong(path: String, json: String, token: String?): String =
        withContext(Dispatchers.IO) {
            // A null token sends no Authorization header.
            val req = Request.Builder().url(Graph.api.baseUrl + path).post(json.toRequestBody(jsonType))
                .apply { if (token != null) header("Authorization", "Bearer $token") }.build()
            // The HTTP status is not checked here. A non-2xx reply with a JSON body is returned
            // and judged by the caller through its success field, and only a null or empty body
            // throws.
            longHttp.newCall(req).execute().use { (it.body?.string().orEmpty()).ifEmpty { throw LearnError("网络异常，请重试") } }
        }

    // ─────────────────────────  数据类型  ─────────────────────────

    data class QaTurnResult(val sessionId: Int, val messageId: Int, val reply: String)
    /**
     * status comes from the server, with "active" used when it is absent.
     */
    data class CommentPostResult(val commentId: Int, val status: String, val message: String?)
}
