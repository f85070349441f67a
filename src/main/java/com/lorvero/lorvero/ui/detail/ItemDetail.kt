/*
 * Converts a detail-API JSON response into an immutable ItemDetail and chooses which detail
 * endpoint to call for a given item type. parse reads the nested "item" object using opt accessors
 * and the str helper, so missing keys become defaults or nulls instead of errors. It builds the
 * image, media, attribute and publisher parts first, then assembles everything in a single
 * constructor call.
 */
package com.lorvero.lorvero.ui.detail

import com.lorvero.lorvero.core.str
import org.json.JSONObject

data class ItemDetail(
    val id: Int,
    val title: String,
    val price: String?,
    val priceLabel: String?,
    val badge: String?,
    val sceneName: String?,
    val catName: String?,
    val images: List<String>,
    val media: List<DetailMedia>,
    val description: String?,
    val attrs: List<DetailAttr>,
    val location: String?,
    val latitude: Double?,
    val longitude: Double?,
    val views: Int,
    val createdAt: String?,
    val publisher: DetailPublisher?,
    val whatsapp: String?,
) {
    companion object {
        /** type: classified | demand | product. Diğer tüm değerler → classified uç. */
        fun endpoint(type: String): String = when (type) {
            "demand" -> "/api/v1/app-demand-detail.php"
            "product" -> "/api/v1/app-product-detail.php"
            else -> "/api/v1/app-classified-detail.php"
        }

        /**
         * Throws if the text is not valid JSON or has no "item" object, because getJSONObject is
         * used here while every other lookup is optional.
         */
        fun parse(json: String): ItemDetail {
            // Inside later lambdas that use the implicit parameter (takeIf and imgs.map), `it`
            // refers to that lambda's value, not to this item object.
            val it = JSONObject(json).getJSONObject("item")
            // Empty strings are dropped, so ["a.jpg", "", "b.jpg"] becomes [a.jpg, b.jpg]; a
            // missing array gives an empty list.
            val imgs = it.optJSONArray("images")?.let { a ->
                buildList { for (i in 0 until a.length()) a.optString(i).takeIf { s -> s.isNotEmpty() }?.let(::add) }
            } ?: emptyList()
            // `media[]`: görsel + video karışık sıralı liste. Yoksa veya boşsa
            // `images[]`ten türetilir (type=image).
            val mediaArr = it.optJSONArray("media")?.let { a ->
                buildList {
                    for (i in 0 until a.length()) {
                        // Entries that are not objects are skipped without failing the whole list.
                        val o = a.optJSONObject(i) ?: continue
                        // When absent, type defaults to "image", duration to 0 and ready to false.
                        add(
                            DetailMedia(
                                type = o.optString("type", "image"),
                                url = o.str("url"),
                                coverUrl = o.str("cover_url"),
                                hlsUrl = o.str("hls_url"),
                                mp4Url = o.str("mp4_url"),
                                duration = o.optInt("duration"),
                                ready = o.optBoolean("ready"),
                            )
                        )
                    }
                }.takeIf { it.isNotEmpty() }
            } ?: imgs.map { DetailMedia(type = "image", url = it) }
            return ItemDetail(
                id = it.optInt("id"),
                title = it.optString("title"),
                price = it.str("price"),
                priceLabel = it.str("price_label"),
                badge = it.str("badge"),
                sceneName = it.str("scene_name"),
                catName = it.str("cat_name"),
                images = imgs,
                media = mediaArr,
                description = it.str("description"),
                attrs = it.optJSONArray("attrs")?.let { a ->
                    buildList {
                        for (i in 0 until a.length())
                            // Non-object entries are skipped, and a missing label or value becomes
                            // an empty string.
                            a.optJSONObject(i)?.let { o -> DetailAttr(o.optString("label"), o.optString("value")) }
                                ?.let(::add)
                    }
                } ?: emptyList(),
                location = it.str("location"),
                latitude = if (it.isNull("latitude")) null else it.optDouble("latitude"),
                longitude = if (it.isNull("longitude")) null else it.optDouble("longitude"),
                views = it.optInt("views"),
                createdAt = it.str("created_at"),
                publisher = it.optJSONObject("publisher")?.let { p ->
                    DetailPublisher(
                        userId = p.optInt("user_id"),
                        name = p.optString("name"),
                        avatarUrl = p.str("avatar_url"),
                        isMerchant = p.optBoolean("is_merchant"),
                        isCertified = p.optBoolean("is_certified"),
                    )
                },
                whatsapp = it.optJSONObject("contact")?.str("whatsapp"),
            )
        }
    }
}
