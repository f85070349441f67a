/*
 * Turns a profile response into a ProfileData. The nested "user" object supplies identity,
 * merchant and verification fields, and "stats" supplies the social counts. Top-level keys supply
 * the news count and the viewer's relationship flags. Only counts and relationship flags are
 * mutable; every other field is fixed at parse time.
 */
package com.lorvero.lorvero.ui.circle

import com.lorvero.lorvero.core.str
import com.lorvero.lorvero.ui.merchant.BusinessHours
import org.json.JSONObject

/** Parsed user profile with merchant info and social stats */
data class ProfileData(
    val id: Int,
    val nickname: String,
    val avatarUrl: String?,
    val bio: String?,
    val bgUrl: String?,
    val gender: String?,
    val age: Int?,
    val ipLocation: String?,
    val merchantName: String?,
    val merchantCertified: Boolean,
    val merchantAddress: String?,
    val merchantLat: Double?,
    val merchantLng: Double?,
    val merchantHours: BusinessHours? = null,
    val isVerified: Boolean,
    val wechat: String?,
    var likes: Int,
    var mutual: Int,
    var following: Int,
    var followers: Int,
    var isFollowing: Boolean,
    var isRequested: Boolean,
    var isBlocked: Boolean,
    val isSelf: Boolean,
    val newsCount: Int = 0,
    val productCount: Int = 0,
) {
    companion object {
        /**
         * Throws JSONException when "user" or "stats" is absent, since both use getJSONObject; any
         * other missing key falls back to a default.
         */
        fun parse(o: JSONObject): ProfileData {
            val u = o.getJSONObject("user")
            val s = o.getJSONObject("stats")
            // Read from the top-level object rather than from "user", unlike product_count; a
            // missing key gives 0.
            val nc = o.optInt("news_count")
            // When merchant is absent, the merchant strings and coordinates become null and
            // merchantCertified becomes false.
            val merchant = u.optJSONObject("merchant")
            // Age, lat and lng check isNull first because optInt would turn a missing or JSON null
            // value into 0, and optDouble into NaN; isNull is true in both cases, so either
            // becomes null.
            return ProfileData(
                id = u.optInt("id"),
                nickname = u.optString("nickname"),
                avatarUrl = u.str("avatar_url"),
                bio = u.str("bio"),
                bgUrl = u.str("bg_url"),
                gender = u.str("gender"),
                age = if (u.isNull("age")) null else u.optInt("age"),
                ipLocation = u.str("ip_location"),
                merchantName = merchant?.str("name"),
                merchantCertified = merchant?.optBoolean("certified") ?: false,
                merchantAddress = merchant?.str("address"),
                merchantLat = if (merchant != null && !merchant.isNull("lat")) merchant.optDouble("lat") else null,
                merchantLng = if (merchant != null && !merchant.isNull("lng")) merchant.optDouble("lng") else null,
                merchantHours = BusinessHours.parse(merchant?.optJSONObject("business_hours")),
                isVerified = u.optBoolean("is_verified"),
                wechat = u.str("wechat"),
                likes = s.optInt("likes"),
                mutual = s.optInt("mutual"),
                following = s.optInt("following"),
                followers = s.optInt("followers"),
                isFollowing = o.optBoolean("is_following"),
                isRequested = o.optBoolean("is_requested"),
                isBlocked = o.optBoolean("is_blocked"),
                isSelf = o.optBoolean("is_self"),
                newsCount = nc,
                productCount = u.optInt("product_count"),
            )
        }
    }
}
