/*
 * Holds one publishing scene read from JSON, with separate label, on/off and merchant-only
 * settings for its "offer" and "wanted" directions. The direction accessors pick from each pair,
 * and enabledDirections filters both through enabled.
 */
package com.lorvero.lorvero.ui.publish

import com.lorvero.lorvero.core.str
import org.json.JSONObject

data class PublishScene(
    val id: Int,
    val slug: String,
    val name: String,
    val colorFrom: String?,
    val colorTo: String?,
    val offerLabel: String?,
    val wantedLabel: String?,
    val offerEnabled: Boolean,
    val wantedEnabled: Boolean,
    val offerMerchantOnly: Boolean,
    val wantedMerchantOnly: Boolean,
    val categories: List<SceneCategory>,
) {
    /**
     * Any direction other than "offer" is treated as wanted; a null label falls back to fixed
     * default text.
     */
    fun label(direction: String): String =
        if (direction == "offer") offerLabel ?: "发布" else wantedLabel ?: "需求"

    fun enabled(direction: String): Boolean =
        if (direction == "offer") offerEnabled else wantedEnabled

    fun merchantOnly(direction: String): Boolean =
        if (direction == "offer") offerMerchantOnly else wantedMerchantOnly

    /**
     * Keeps offer before wanted; empty when both flags are false.
     */
    val enabledDirections: List<String> get() = listOf("offer", "wanted").filter(::enabled)

    companion object {
        // Missing enabled flags default to true and missing merchant-only flags to false, so a
        // bare object gives a scene open to both directions for everyone.
        fun parse(o: JSONObject) = PublishScene(
            id = o.optInt("id"),
            slug = o.optString("slug"),
            name = o.optString("name_zh"),
            colorFrom = o.str("color_from"),
            colorTo = o.str("color_to"),
            offerLabel = o.str("offer_label"),
            wantedLabel = o.str("wanted_label"),
            offerEnabled = o.optBoolean("offer_enabled", true),
            wantedEnabled = o.optBoolean("wanted_enabled", true),
            offerMerchantOnly = o.optBoolean("offer_merchant_only"),
            wantedMerchantOnly = o.optBoolean("wanted_merchant_only"),
            categories = o.optJSONArray("categories").objects().map { c ->
                SceneCategory(c.optInt("id"), c.optString("slug"), c.optString("name_zh"))
            },
        )
    }
}
