package com.lorvero.lorvero.ui.channel

/** Each surface's tabs, filters, and card style. The housing module backs several surfaces. */
object Channels {

    /**
     * Both tabs query the same module, and only `direction` differs: offer for 招聘, wanted for 求职.
     * Neither tab overrides card or filters, so both use job cards and all four filters.
     */
    val jobs = ChannelConfig(
        listKey = "jobs",
        title = "找工作",
        tabs = listOf(
            ChannelTab("招聘", mapOf("direction" to "offer")),
            ChannelTab("求职", mapOf("direction" to "wanted")),
        ),
        filters = listOf(FilterKind.JobType, FilterKind.CompanyType, FilterKind.Position, FilterKind.Estado),
        cardStyle = CardStyle.Job,
    )

    /** Housing is one module split by `lt`; each tab picks the subtype. */
    val rent = ChannelConfig(
        listKey = "housing",
        title = "租房",
        tabs = listOf(
            ChannelTab("出租", mapOf("lt" to "rent", "direction" to "offer")),
            ChannelTab("求租", mapOf("lt" to "rent", "direction" to "wanted")),
        ),
        filters = listOf(FilterKind.HousingCategory, FilterKind.Estado),
        cardStyle = CardStyle.Cover,
    )

    /**
     * This is the same housing module as rent. `lt` = sale is what separates these listings from
     * rentals and transfers, so each tab has to keep it alongside `direction`.
     */
    val usedHomes = ChannelConfig(
        listKey = "housing",
        title = "二手房",
        tabs = listOf(
            ChannelTab("出售", mapOf("lt" to "sale", "direction" to "offer")),
            ChannelTab("求购", mapOf("lt" to "sale", "direction" to "wanted")),
        ),
        filters = listOf(FilterKind.HousingCategory, FilterKind.Estado),
        cardStyle = CardStyle.Cover,
    )

    /**
     * `lt` = transfer, with offer for 转让 and wanted for 求接手. Filters and cover cards match the
     * other housing channels.
     */
    val transfer = ChannelConfig(
        listKey = "housing",
        title = "转让",
        tabs = listOf(
            ChannelTab("转让", mapOf("lt" to "transfer", "direction" to "offer")),
            ChannelTab("求接手", mapOf("lt" to "transfer", "direction" to "wanted")),
        ),
        filters = listOf(FilterKind.HousingCategory, FilterKind.Estado),
        cardStyle = CardStyle.Cover,
    )

    /** The whole housing module, with no tabs. */
    val housingAll = ChannelConfig(
        listKey = "housing",
        title = "房产",
        tabs = emptyList(),
        filters = listOf(FilterKind.HousingCategory, FilterKind.Estado),
        cardStyle = CardStyle.Cover,
    )

    /** Mixes 出售 and 求购; the tab decides the direction. */
    val secondhand = ChannelConfig(
        listKey = "secondhand",
        title = "二手闲置",
        tabs = listOf(
            ChannelTab("出售", mapOf("direction" to "offer")),
            ChannelTab("求购", mapOf("direction" to "wanted")),
        ),
        filters = listOf(FilterKind.ItemType, FilterKind.Estado),
        cardStyle = CardStyle.Waterfall,
    )

    /**
     * There are no tabs, so no tab adds `direction` to the query. It reuses the job card style.
     */
    val services = ChannelConfig(
        listKey = "services",
        title = "服务",
        tabs = emptyList(),
        filters = listOf(FilterKind.ServiceType, FilterKind.Estado),
        cardStyle = CardStyle.Job,
    )

    /**
     * 出货找货: one screen with two tabs, each with its own format and filter set:
     *   • 货源 — cover cards, filtered by product category.
     *   • 求购 — job-style cards, filtered by product category and Estado.
     * The channel itself has no shared filters; the tabs supply them.
     */
    val cargo = ChannelConfig(
        listKey = "supply",
        title = "出货找货",
        tabs = listOf(
            ChannelTab(
                label = "货源",
                key = "supply",
                card = CardStyle.Cover,
                filters = listOf(FilterKind.ProductCategory),
            ),
            ChannelTab(
                label = "求购",
                key = "buying",
                card = CardStyle.Job,
                filters = listOf(FilterKind.ProductCategory, FilterKind.Estado),
            ),
        ),
        filters = emptyList(),
        cardStyle = CardStyle.Cover,
    )
}
