/*
 * Wraps the merchant actions of one server script: fetching form options, reading the merchant's
 * status, submitting an application and acknowledging approval. meta, status and ackApproval send
 * requests through Graph.api, then parse the JSON reply, and apply builds its own multipart
 * request. Every call takes a bearer token and throws MerchantError when the reply's success flag
 * is not true. The only state kept is the OkHttpClient that apply uses.
 */
package com.lorvero.lorvero.ui.merchant

import android.content.Context
import android.net.Uri

import com.lorvero.lorvero.Graph
import com.lorvero.lorvero.core.ImageCompress
import com.lorvero.lorvero.core.str

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONArray
import org.json.JSONObject

/** 商家系统接口（对接 api/v1/app-merchant.php） */
object MerchantApi {

    /**
     * Its message is either the server's "message" field or a fixed fallback text.
     */
    class MerchantError(message: String) : Exception(message)

    /**
     * Used only by apply; the 120-second write timeout leaves room to upload several compressed
     * photos in one request.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(120L, TimeUnit.SECONDS)
        .readTimeout(60L, TimeUnit.SECONDS)
        .build()

    /**
     * A null array gives an empty list and entries that are not objects are dropped; a missing id
     * becomes 0 and a missing name becomes an empty string.
     */
    private fun cats(arr: JSONArray?): List<MerchantCategory> {
        val list = (0 until (arr?.length() ?: 0)).mapNotNull { arr?.optJSONObject(it) }
        return list.map { MerchantCategory(it.optInt("id"), it.optString("name_zh")) }
    }

    /** 表单「选项」：行业 / 经营类型 / 大分类 / 小分类 */
    suspend fun meta(token: String): MerchantMeta {
        val resp = Graph.api.get("/api/v1/app-merchant.php?action=meta", token)
        val json = JSONObject(resp)
        // A missing success field reads as false, so it fails the same way as an explicit false.
        if (!json.optBoolean("success")) throw MerchantError("加载失败")

        fun industries(key: String): List<MerchantIndustry> {
            val arr = json.optJSONArray(key)
            return (0 until (arr?.length() ?: 0)).mapNotNull { arr?.optJSONObject(it) }
                .map { MerchantIndustry(it.optString("key"), it.optString("name_zh")) }
        }
        // Each property name of the subcategories object becomes a map key, and its array is
        // parsed with cats.
        val subcat = mutableMapOf<String, List<MerchantCategory>>()
        val sub = json.optJSONObject("subcategories")
        if (sub != null) {
            for (k in sub.keys().asSequence()) subcat[k] = cats(sub.optJSONArray(k))
        }
        return MerchantMeta(
            industries = industries("industries"),
            businessTypes = industries("business_types"),
            categories = cats(json.optJSONArray("categories")),
            subcategories = subcat,
        )
    }

    /** 商家状态 */
    suspend fun status(token: String): MerchantStatusInfo {
        val resp = Graph.api.get("/api/v1/app-merchant.php?action=status", token)
        val json = JSONObject(resp)
        if (!json.optBoolean("success")) throw MerchantError("加载失败")
        return MerchantStatusInfo(
            status = json.optString("merchant_status", "none"),
            merchantName = str(json, "merchant_name"),
            rejectNote = str(json, "reject_note"),
            ackRequired = json.optBoolean("ack_required"),
            appliedAt = str(json, "applied_at"),
        )
    }

    /** 提交入驻申请（multipart，照片压缩后上传：logo / 证件 / 店内） */
    suspend fun apply(
        context: Context,
        form: MerchantApplyForm,
        logo: Uri?,
        license: Uri?,
        storePhotos: List<Uri>,
        token: String,
    ) = withContext(Dispatchers.IO) {
        val jpg = "image/jpeg".toMediaType()
        val mb = MultipartBody.Builder().setType(MultipartBody.FORM)
        // Empty values are left out of the form entirely, so blank optional inputs are never sent
        // as empty strings.
        fun field(name: String, value: String) {
            if (value.isNotEmpty()) mb.addFormDataPart(name, value)
        }
        field("action", "apply")
        field("company_name", form.companyName)
        field("industry_type", form.industryType)
        // Only retail sends business_type and only general sends category_id; any other industry
        // sends neither.
        if (form.industryType == "retail") field("business_type", form.businessType)
        if (form.industryType == "general") form.categoryId?.let { field("category_id", it.toString()) }
        // Sorting fixes the index order, so ids {7, 3} become subcategory_ids[0]=3 and
        // subcategory_ids[1]=7.
        form.subcategoryIds.sorted().forEachIndexed { i, id -> field("subcategory_ids[$i]", id.toString()) }
        field("contact_name", form.contactName)
        field("contact_phone", form.contactPhone)
        field("contact_whatsapp", form.contactWhatsapp)
        field("contact_wechat", form.contactWechat)
        field("description", form.description)
        field("address", form.address)
        field("state", form.state)
        field("city", form.city)
        field("bairro", form.bairro)
        field("cep", form.cep)
        form.lat?.let { field("lat", it.toString()) }
        form.lng?.let { field("lng", it.toString()) }

        fun addFile(key: String, filename: String, uri: Uri) {
            // Takes the first component of the compression result; if compression returns null,
            // that photo is skipped and the request still goes ahead.
            val (bytes) = ImageCompress.compress(context, uri) ?: return
            mb.addFormDataPart(key, filename, bytes.toRequestBody(jpg))
        }
        logo?.let { addFile("logo_photo", "logo.jpg", it) }
        license?.let { addFile("license_photo", "license.jpg", it) }
        // At most three store photos are sent, and each index follows the photo's position in the
        // list.
        storePhotos.take(3).forEachIndexed { i, uri -> addFile("store_photos[$i]", "store$i.jpg", uri) }

        val req = Request.Builder()
            .url(Graph.api.baseUrl + "/api/v1/app-merchant.php")
            .post(mb.build())
            .header("Authorization", "Bearer $token")
            .build()
        // execute() blocks, which is why the body runs on Dispatchers.IO, and use closes the
        // response. An empty or non-JSON body gives the generic failure, and the outcome depends
        // only on the JSON success flag.
        http.newCall(req).execute().use { resp ->
            val json = runCatching { JSONObject(resp.body?.string() ?: "") }.getOrNull()
                ?: throw MerchantError("提交失败，请重试")
            if (!json.optBoolean("success")) {
                throw MerchantError(json.optString("message", "提交失败，请重试"))
            }
        }
    }

    /**
     * The counts default to 0 when the reply omits them.
     */
    data class AckResult(val hiddenMoments: Int, val hiddenClassifieds: Int, val nickname: String?, val avatarUrl: String?)

    /** 确认审核通过，choice 为用户的选择 */
    suspend fun ackApproval(choice: String, token: String): AckResult {
        /**
         * Unlike meta and status, the action goes inside a JSON body rather than in the query
         * string.
         */
        val resp = Graph.api.postJson(
            "/api/v1/app-merchant.php",
            JSONObject().apply { put("action", "ack_approval"); put("choice", choice) }.toString(),
            token,
        )
        val json = JSONObject(resp)
        if (!json.optBoolean("success")) throw MerchantError(json.optString("message", "操作失败，请重试"))
        return AckResult(
            hiddenMoments = json.optInt("hidden_moments"),
            hiddenClassifieds = json.optInt("hidden_classifieds"),
            nickname = str(json, "nickname"),
            avatarUrl = str(json, "avatar_url"),
        )
    }
}
