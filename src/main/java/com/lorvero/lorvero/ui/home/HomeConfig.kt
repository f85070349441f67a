/*
 * Turns a home-page JSON document into a HomeConfig of banner cards and grid shortcuts. parse
 * builds one JSONObject, then reads the "banners" and "grid_items" arrays separately, each in its
 * JSON order, and neither list depends on the other.
 */
package com.lorvero.lorvero.ui.home

import com.lorvero.lorvero.core.str
import org.json.JSONObject

/** 首页配置: 轮播卡与快捷宫格. */
data class HomeConfig(
    val banners: List<HomeBanner>,
    val gridItems: List<HomeGridItem>,
) {
    companion object {
        /** 缺失的数组按空列表处理, 不是对象的元素跳过. */
        fun parse(json: String): HomeConfig {
            // Malformed JSON makes this constructor throw JSONException, which parse does not
            // catch.
            val o = JSONObject(json)
            // A missing "id" falls back to 0 through optInt, and a banner without a "gradient"
            // array gets an empty gradient list.
            val banners = o.optJSONArray("banners")?.let { arr ->
                (0 until arr.length()).mapNotNull { i ->
                    arr.optJSONObject(i)?.let { b ->
                        HomeBanner(
                            id = b.optInt("id"),
                            type = b.optString("type"),
                            imageUrl = b.str("image_url"),
                            gradient = b.optJSONArray("gradient")?.let { g ->
                                (0 until g.length()).map { g.optString(it) }
                            } ?: emptyList(),
                            sloganZh = b.str("slogan_zh"),
                            linkUrl  = b.str("link_url"),
                        )
                    }
                }
            } ?: emptyList()
            // Grid titles are read from "title_zh" with optString, while the other text fields go
            // through the same str helper as the banners.
            val grid = o.optJSONArray("grid_items")?.let { arr ->
                (0 until arr.length()).mapNotNull { i ->
                    arr.optJSONObject(i)?.let { g ->
                        HomeGridItem(
                            id = g.optInt("id"),
                            title = g.optString("title_zh"),
                            subtitle = g.str("subtitle_zh"),
                            iconUrl = g.str("icon_url"),
                            target = g.str("target"),
                            color1 = g.str("color1"),
                            color2 = g.str("color2"),
                        )
                    }
                }
            } ?: emptyList()
            return HomeConfig(banners, grid)
        }
    }
}
