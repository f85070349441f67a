/*
 * Wraps the merchant shop endpoint behind one object: reading and editing the shop profile,
 * business licence certification, and staff invites and removal. Every method sends an action name
 * to the same path and passes the reply through check, so a reply that is not successful becomes a
 * ShopError. JSON calls go through Graph.api, while the two photo uploads build multipart forms
 * and send them with this object's own long-timeout client. Certification is two calls in order:
 * certExtract uploads the photo and returns its URL, and certSubmit then sends that URL with the
 * licence fields.
 */
package com.lorvero.lorvero.ui.merchant

import android.content.Context
import android.net.Uri
import com.lorvero.lorvero.Graph
import com.lorvero.lorvero.core.ImageCompress
import com.lorvero.lorvero.core.str
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * 店铺管理相关接口：资料修改 / 营业执照认证 / 员工协作。
 *
 * 错误约定：业务失败统一抛 [ShopError]，message 为后端返回的提示（缺省时用本地中文提示），
 * 调用方只需 catch 一种类型 + 展示 message。
 *
 * multipart 接口自建 OkHttpClient；超时拉长以适配图片上传。
 */
object MerchantShopApi {

    /**
     * The only error type raised on purpose here, so callers can catch it and show its message;
     * JSON parsing errors from org.json are not wrapped.
     */
    class ShopError(message: String) : Exception(message)

    data class ProfileUpdateResult(
        val companyName: String,
        val nickname: String?,
        val avatarUrl: String?
    )

    /**
     * Used only by multipart; built on first use and then shared by both photo uploads.
     */
    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(120, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .build()
    }

    private const val PATH = "/api/v1/app-merchant.php"

    /**
     * optBoolean returns false when the key is missing, so a reply without success counts as a
     * failure, and the default message is used when message is absent; the same object is returned
     * so calls can be chained.
     */
    private fun check(o: JSONObject): JSONObject {
        if (!o.optBoolean("success")) {
            throw ShopError(o.str("message") ?: "操作失败，请重试")
        }
        return o
    }

    // === 资料修改 ===

    /** 读取本店资料（行业 / 分类 / 联系方式 / 营业时间 / 坐标全集）*/
    suspend fun profile(token: String): ShopProfile {
        val resp = Graph.api.get("$PATH?action=profile", token)
        // getJSONObject throws a JSONException, not a ShopError, when a successful reply has no
        // profile object.
        val p = check(JSONObject(resp)).getJSONObject("profile")
        return ShopProfile(
            companyName = p.optString("company_name", ""),
            description = p.optString("description", ""),
            contactName = p.optString("contact_name", ""),
            contactPhone = p.optString("contact_phone", ""),
            contactWhatsapp = p.optString("contact_whatsapp", ""),
            contactWechat = p.optString("contact_wechat", ""),
            contactEmail = p.optString("contact_email", ""),
            address = p.optString("address", ""),
            cep = p.optString("cep", ""),
            city = p.optString("city", ""),
            bairro = p.optString("bairro", ""),
            state = p.optString("state", ""),
            logoUrl = p.str("logo_url"),
            lat = if (p.isNull("lat")) null else p.optDouble("lat"),
            lng = if (p.isNull("lng")) null else p.optDouble("lng"),
            hours = BusinessHours.parse(p.optJSONObject("business_hours_struct")),
            industryType = p.optString("industry_type", "general"),
            categoryId = p.optInt("category_id", 0),
            categoryLabel = p.str("category_zh"),
            isCertified = p.optBoolean("is_certified")
        )
    }

    /**
     * 提交资料修改（multipart：文本 + logo 照片）。
     * [logo] null 表示不换图；照片走 [ImageCompress] 压缩。
     * 坐标 / 时间段照当前值回传。
     */
    suspend fun updateProfile(
        context: Context,
        p: ShopProfile,
        logo: Uri?,
        token: String
    ): ProfileUpdateResult = withContext(Dispatchers.IO) {
        val b = MultipartBody.Builder().setType(MultipartBody.FORM)
        // Local helper so each plain text field is one call on the shared builder.
        fun text(name: String, v: String) { b.addFormDataPart(name, v) }

        text("action", "profile_update")
        text("company_name", p.companyName)
        text("description", p.description)
        text("contact_name", p.contactName)
        text("contact_phone", p.contactPhone)
        text("contact_whatsapp", p.contactWhatsapp)
        text("contact_wechat", p.contactWechat)
        text("contact_email", p.contactEmail)
        text("address", p.address)
        text("cep", p.cep)
        text("city", p.city)
        text("bairro", p.bairro)
        text("state", p.state)
        // 行业类别：仅通用（general）可改
        if (p.industryType == "general" && p.categoryId > 0) {
            text("category_id", p.categoryId.toString())
        }
        val lat = p.lat
        val lng = p.lng
        // The coordinates are sent only as a pair: lat 0.0 with lng -46.6 sends neither, while a
        // non-zero lat with lng 0.0 sends both.
        if (lat != null && lng != null && lat != 0.0) {
            text("lat", lat.toString())
            text("lng", lng.toString())
        }
        // A null hours value leaves the field out of the form.
        p.hours?.let { text("business_hours_struct", it.toJson().toString()) }

        // When compression yields null, the ShopError is thrown before any request is sent; only
        // the first element of the result is uploaded as the JPEG body.
        logo?.let { uri ->
            val jpeg = ImageCompress.compress(context, uri)
                ?: throw ShopError("Logo 处理失败")
            b.addFormDataPart(
                "logo_photo", "logo.jpg",
                jpeg.first.toRequestBody("image/jpeg".toMediaType())
            )
        }

        // A reply without company_name falls back to the name just submitted; nickname and
        // avatar_url stay null when absent.
        val j = check(JSONObject(multipart(b, token)))
        ProfileUpdateResult(
            companyName = j.optString("company_name", p.companyName),
            nickname = j.str("nickname"),
            avatarUrl = j.str("avatar_url")
        )
    }

    // === 营业执照认证 ===

    /** 认证快照：正式主记录 current + 待看提交 pending + 最近一条 latest */
    suspend fun certStatus(token: String): CertStatus {
        val j = check(JSONObject(Graph.api.get("$PATH?action=cert_status", token)))

        // Turns each optional record into a CertRequest, or null when the reply has no such
        // object; the licence type defaults to "br".
        fun cert(o: JSONObject?): CertRequest? = o?.let { c ->
            CertRequest(
                licenseType = c.optString("license_type", "br"),
                licenseNo = c.optString("license_no", ""),
                registeredName = c.optString("registered_name", ""),
                legalPerson = c.str("legal_person"),
                licensePhoto = c.str("license_photo"),
                licensePhotoUrl = c.str("license_photo_url"),
                status = c.str("status"),
                rejectNote = c.str("reject_note"),
                createdAt = c.str("created_at")
            )
        }

        return CertStatus(
            isCertified = j.optBoolean("is_certified"),
            certifiedAt = j.str("certified_at"),
            current = cert(j.optJSONObject("current")),
            pending = cert(j.optJSONObject("pending")),
            latest = cert(j.optJSONObject("latest")),
            submitsLeft = j.optInt("submits_left", 0)
        )
    }

    /**
     * 上传执照照片：获取 photo_url 与 AI 预抽取字段。
     * isLicense == null 表示后端未给出判断。
     */
    suspend fun certExtract(context: Context, photo: Uri, token: String): CertExtract =
        withContext(Dispatchers.IO) {
            val jpeg = ImageCompress.compress(context, photo) ?: throw ShopError("照片处理失败")
            val b = MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("action", "cert_extract")
                .addFormDataPart(
                    "license_photo", "license.jpg",
                    jpeg.first.toRequestBody("image/jpeg".toMediaType())
                )
            // The generic check is not used here because a successful reply must also carry
            // photo_url; success with no URL still throws.
            val j = JSONObject(multipart(b, token))
            val url = j.str("photo_url")
            if (!j.optBoolean("success") || url == null) {
                throw ShopError(j.str("message") ?: "上传失败，请重试")
            }
            CertExtract(
                photoUrl = url,
                aiAvailable = j.optBoolean("ai_available"),
                isLicense = if (j.has("is_license")) j.optBoolean("is_license") else null,
                licenseType = j.str("license_type"),
                registeredName = j.str("registered_name"),
                licenseNo = j.str("license_no"),
                legalPerson = j.str("legal_person")
            )
        }

    /**
     * 最终提交认证（拍照流程与填写表单流程都走这里）。
     * 失败抛 ShopError。
     */
    suspend fun certSubmit(
        licenseType: String,
        licenseNo: String,
        registeredName: String,
        legalPerson: String?,
        photoUrl: String,
        token: String
    ) {
        val body = JSONObject().apply {
            put("action", "cert_submit")
            put("license_type", licenseType)
            put("license_no", licenseNo)
            put("registered_name", registeredName)
            // org.json's put with a null value removes the key, so a null legalPerson sends no
            // legal_person field at all.
            put("legal_person", legalPerson)
            put("photo_url", photoUrl)
        }
        // The reply is only checked and then discarded; success means the method returns normally.
        check(JSONObject(Graph.api.postJson(PATH, body.toString(), token)))
    }

    // === 员工协作 ===

    private fun parseMember(o: JSONObject) = TeamMember(
        userId = o.optInt("user_id"),
        nickname = o.optString("nickname", ""),
        avatarUrl = o.str("avatar_url"),
        position = o.str("position"),
        joinedAt = o.str("joined_at")
    )

    suspend fun teamList(token: String): TeamList {
        val j = check(JSONObject(Graph.api.get("$PATH?action=team_list", token)))
        val staff = mutableListOf<TeamMember>()
        // A reply without a staff array gives an empty list.
        val arr = j.optJSONArray("staff")
        if (arr != null) {
            for (i in 0 until arr.length()) {
                // Entries that are not JSON objects are skipped instead of failing the whole list.
                arr.optJSONObject(i)?.let { staff.add(parseMember(it)) }
            }
        }
        return TeamList(
            owner = parseMember(j.getJSONObject("owner")),
            staff = staff,
            staffLimit = j.optInt("staff_limit", 10)
        )
    }

    /** 生成邀请码，返回 code 与 share_text（缺省时为 code）*/
    suspend fun teamInvite(position: String?, token: String): Pair<String, String> {
        // A null position is dropped by put, so the request then has no position key.
        val body = JSONObject().put("action", "team_invite").put("position", position)
        val j = check(JSONObject(Graph.api.postJson(PATH, body.toString(), token)))
        // Even a successful reply must include a code, or the call fails.
        val code = j.str("code") ?: throw ShopError("生成失败，请重试")
        // For example, code "AB12" with no share_text returns ("AB12", "AB12").
        return code to (j.str("share_text") ?: code)
    }

    suspend fun teamInviteInfo(code: String, token: String): TeamInviteInfo {
        // Form-style encoding keeps the code inside its query parameter, for example a space
        // becomes "+" and "&" becomes "%26".
        val enc = URLEncoder.encode(code, "UTF-8")
        val j = check(JSONObject(Graph.api.get("$PATH?action=team_invite_info&code=$enc", token)))
        return TeamInviteInfo(
            merchantName = j.optString("merchant_name", ""),
            logoUrl = j.str("logo_url"),
            position = j.str("position")
        )
    }

    /** 核销邀请码，返回所加入的 merchant_name；失败抛 ShopError */
    suspend fun teamJoin(code: String, token: String): String {
        val body = JSONObject().put("action", "team_join").put("code", code)
        val j = check(JSONObject(Graph.api.postJson(PATH, body.toString(), token)))
        // A successful reply without merchant_name returns an empty string.
        return j.optString("merchant_name", "")
    }

    suspend fun teamRemove(userId: Int, token: String) {
        val body = JSONObject().put("action", "team_remove").put("user_id", userId)
        // Only the success flag matters; nothing from the reply is returned.
        check(JSONObject(Graph.api.postJson(PATH, body.toString(), token)))
    }

    // === multipart 请求（资料修改 / 营业执照两条照片链路）===

    /** multipart POST，返回响应体文本；响应体为空时抛 ShopError */
    private fun multipart(b: MultipartBody.Builder, token: String): String {
        // The Bearer header is set here by hand because this client does not go through Graph.api.
        val req = Request.Builder()
            .url(Graph.api.baseUrl + PATH)
            .header("Authorization", "Bearer $token")
            .post(b.build())
            .build()
        // execute blocks the thread, so both callers run it inside Dispatchers.IO; use closes the
        // response even when the body check throws.
        client.newCall(req).execute().use { resp ->
            val body = resp.body?.string()
            // The HTTP status is not read, so any non-empty body is returned, and a body that is
            // not JSON fails later in the caller's JSONObject constructor.
            if (body.isNullOrEmpty()) throw ShopError("网络异常，请重试")
            return body
        }
    }
}
