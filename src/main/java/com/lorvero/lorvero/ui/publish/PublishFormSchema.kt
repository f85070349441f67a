/*
 * Builds a publish-form description from a JSON object, falling back to a default for each absent
 * key.
 */
package com.lorvero.lorvero.ui.publish

import com.lorvero.lorvero.core.str
import org.json.JSONObject

data class PublishFormSchema(
    val fields: List<FormField>,
    val listingTypes: List<Pair<String, String>>,
    val priceLabel: String,
    val priceLabelByLt: Map<String, String>,
    val durations: List<Int>,
    val defaultDuration: Int,
    val maxImages: Int
) {
    companion object {
        fun parse(o: JSONObject): PublishFormSchema {
            // Listing types keep the fixed rent, sale, buy, transfer order; keys for which str
            // yields null are dropped, and an absent object gives an empty list.
            val lt = o.optJSONObject("listing_types")?.let { l ->
                listOf("rent", "sale", "buy", "transfer").mapNotNull { k -> l.str(k)?.let { k to it } }
            } ?: emptyList()
            // Maps every key to optString of its value, or gives an empty map when the object is
            // absent.
            val plm = o.optJSONObject("price_label_by_lt")?.let { p ->
                p.keys().asSequence().associateWith { p.optString(it) }
            } ?: emptyMap()
            // A missing fields array yields an empty list through objects().
            val fields = o.optJSONArray("fields").objects().map { FormField.parse(it) }
            // An absent array falls back to 7, 15, 30 and 60; a present but empty array stays
            // empty.
            val durations = o.optJSONArray("durations")?.let { a -> (0 until a.length()).map { a.optInt(it) } } ?: listOf(7, 15, 30, 60)
            return PublishFormSchema(
                fields = fields,
                listingTypes = lt,
                priceLabel = o.optString("price_label", "价格"),
                priceLabelByLt = plm,
                durations = durations,
                defaultDuration = o.optInt("default_duration", 30),
                maxImages = o.optInt("max_images", 9)
            )
        }
    }
}
