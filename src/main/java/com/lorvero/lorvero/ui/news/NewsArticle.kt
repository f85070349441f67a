/*
 * Holds one news article and builds it from a JSON object, handing nested images, categories and
 * the publisher to their own parse functions. A missing nested object becomes null, a missing
 * image array becomes an empty list, and the share link is derived from the id alone.
 */
package com.lorvero.lorvero.ui.news

import com.lorvero.lorvero.core.str
import org.json.JSONObject

/** 新闻文章对象。 */
data class NewsArticle(
    val id: Int,
    val title: String,
    val summary: String?,
    val content: String,
    val images: List<NewsImage>,
    val category: NewsCategory?,
    val subcategory: NewsCategory?,
    val publisher: NewsPublisher,
    val sourceName: String?,
    val isTop: Boolean,
    val viewCount: Int,
    val likeCount: Int,
    val commentCount: Int,
    val favoriteCount: Int,
    val shareCount: Int,
    val isLiked: Boolean,
    val isFavorited: Boolean,
    val timeAgo: String?,
) {
    /**
     * Recomputed on every read from the id, so id 42 always yields a link ending in id=42.
     */
    val shareUrl: String get() = "https://app.example/news.php?id=$id"

    companion object {
        /**
         * Missing number and boolean fields read as 0 and false through optInt and optBoolean.
         * Image entries that are not JSON objects are skipped, so an array of a string and one
         * object yields a single image.
         */
        fun parse(o: JSONObject) = NewsArticle(
            id = o.optInt("id"),
            title = o.optString("title"),
            summary = str(o, "summary"),
            content = o.optString("content"),
            images = o.optJSONArray("images")?.let { arr ->
                (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.let(NewsImage::parse) }
            } ?: emptyList(),
            category = o.optJSONObject("category")?.let(NewsCategory::parse),
            subcategory = o.optJSONObject("subcategory")?.let(NewsCategory::parse),
            // 缺少发布者时使用默认占位发布者
            publisher = o.optJSONObject("publisher")?.let(NewsPublisher::parse)
                ?: NewsPublisher(0, "用户", null, false),
            sourceName = str(o, "source_name"),
            isTop = o.optBoolean("is_top"),
            viewCount = o.optInt("view_count"),
            likeCount = o.optInt("like_count"),
            commentCount = o.optInt("comment_count"),
            favoriteCount = o.optInt("favorite_count"),
            shareCount = o.optInt("share_count"),
            isLiked = o.optBoolean("is_liked"),
            isFavorited = o.optBoolean("is_favorited"),
            timeAgo = str(o, "time_ago"),
        )
    }
}
