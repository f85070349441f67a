/*
 * Holds built-in home-page fallbacks: a search hot word, a slogan, a flag and two five-entry
 * quick-card lists that share the same ids. The legacy list pairs each card with a drawable and
 * two hex colours, and the new list uses v2 drawables and puts "used-homes" before "used-cars".
 * quickCards, the list callers read, returns newQuickIcons on every access.
 */
package com.lorvero.lorvero.ui.home

import com.lorvero.lorvero.R

/** 内嵌兜底的首页默认值. */
object HomeDefaults {

    /**
     * Being const, these values are inlined at each use site.
     */
    const val SEARCH_HOTWORD = "神奇购车节"

    const val SLOGAN = "侨聚通 · 聚侨 · 聚商 · 聚生活"

    const val USE_NEW_QUICK_ICONS = true

    /** 旧版快捷入口 (带渐变色). */
    val legacyQuickCards = listOf(
        QuickCard("jobs",  "找工作",            "兼职/全职", R.drawable.card_jobs,      "#FFC24B", "#FF9F0A"),
        QuickCard("rent",  "租房",                              null,            R.drawable.card_rent,      "#38BDF8", "#0EA5E9"),
        QuickCard("used-cars",  "二手车",           null,            R.drawable.card_used_cars,"#4F6EF7", "#3B5BE0"),
        QuickCard("used-homes", "二手房",       null,            R.drawable.card_used_homes,        "#FF7A45", "#F0532E"),
        QuickCard("cargo", "出货 找货",  null, R.drawable.card_cargo,     "#34C759", "#22A94A"),
    )

    /** 新版快捷入口图标. */
    val newQuickIcons = listOf(
        QuickCard("jobs",  "找工作",           null, R.drawable.card_jobs_v2,       "", ""),
        QuickCard("rent",  "租房",                             null, R.drawable.card_rent_v2,       "", ""),
        QuickCard("used-homes", "二手房",      null, R.drawable.card_used_homes_v2, "", ""),
        QuickCard("used-cars",  "二手车",     null, R.drawable.card_used_cars_v2,  "", ""),
        QuickCard("cargo", "出货 找货", null, R.drawable.card_cargo_v2,      "", ""),
    )

    /** 当前使用的快捷入口 (新版图标). */
    val quickCards: List<QuickCard> get() = newQuickIcons
}
