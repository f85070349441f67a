/*
 * Parses a JSON feed response into a page of items plus paging fields. Each entry of the items
 * array becomes a FeedItem, and an optional nested video object becomes its FeedVideo. The cursor,
 * the has-more flag and the refresh time come from the top-level object.
 */
package com.lorvero.lorvero.ui.home

import com.lorvero.lorvero.core.str

import org.json.JSONObject

data class FeedPage(
    val items: List<FeedItem>,
    val nextCursor: String?,
    val hasMore: Boolean,
    val refreshTime: Long,
) {
    companion object {
        fun parse(json: String): FeedPage {
            // JSONObject throws JSONException if the text is not a valid JSON object, and nothing
            // here catches it.
            val payload = JSONObject(json)
            val array = payload.optJSONArray("items")
            // A missing or non-array items field gives an empty list.
            val items = array?.let {
                buildList {
                    for (index in 0 until it.length()) {
                        // Entries that are not JSON objects yield null and are skipped, so the
                        // list can be shorter than the array.
                        val item = it.optJSONObject(index)?.let { object_ ->
                            FeedItem(
                                id = object_.optString("id"),
                                type = object_.optString("type"),
                                title = object_.optString("title"),
                                imageUrl = object_.str("image_url"),
                                price = object_.str("price"),
                                meta = object_.str("meta"),
                                badge = object_.str("badge"),
                                time = object_.str("time"),
                                detailUrl = object_.str("detail_url"),
                                video = object_.optJSONObject("video")?.let { video ->
                                    FeedVideo(
                                        coverUrl = video.str("cover_url"),
                                        hlsUrl = video.str("hls_url"),
                                        mp4Url = video.str("mp4_url"),
                                        ready = video.optBoolean("ready"),
                                        width = video.optInt("width"),
                                        height = video.optInt("height"),
                                    )
                                },
                            )
                        }
                        if (item != null) add(item)
                    }
                }
            } ?: emptyList()
            // Without has_more the page reports no more items, and without refresh_time it falls
            // back to 0.
            return FeedPage(
                items = items,
                nextCursor = payload.str("next_cursor"),
                hasMore = payload.optBoolean("has_more", false),
                refreshTime = payload.optLong("refresh_time", 0L),
            )
        }
    }
}
