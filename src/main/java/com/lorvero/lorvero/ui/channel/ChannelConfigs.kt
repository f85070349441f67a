package com.lorvero.lorvero.ui.channel

// MARK: — Channel-specific enums referenced by config templates

/** Brazilian state codes. */
val BR_ESTADOS: List<String> = listOf(
    "SP", "RJ", "MG", "PR", "RS", "SC",
    "BA", "PE", "CE", "GO", "DF", "ES", "PA", "AM", "MT", "MS",
    "MA", "PB", "RN", "AL", "PI", "SE", "RO", "TO", "AC", "AP", "RR",
)

/** Job-type chip options (value to label). */
val JOB_TYPES: List<Pair<String, String>> = listOf(
    "full_time" to "全职",
    "part_time" to "兼职",
    "temporary" to "临时工",
    "internship" to "实习",
)

/** Company-type chip options (value to label). */
val COMPANY_TYPES: List<Pair<String, String>> = listOf(
    "wholesale" to "批发",
    "retail" to "零售",
    "import_export" to "进出口",
    "restaurant" to "餐饮",
    "ecommerce" to "电商",
    "factory" to "工厂/制造",
    "logistics" to "物流货运",
    "cn_company" to "中企",
    "state_owned" to "国企",
    "other" to "其他",
)

// MARK: — Variable override routing
//
// Maps a `(key, params)` pair to a channel and its initial variables.
// Preset variables are defaults; entries in `params` take precedence.
// Unknown keys return null.

@Suppress("CyclomaticComplexMethod")
fun resolveChannel(key: String, params: Map<String, String>): ChannelResolution? = when (key) {
    "jobs" -> ChannelResolution(Channels.jobs, params)
    "parttime" -> ChannelResolution(
        Channels.jobs,
        mapOf("direction" to "offer", "job_type" to "part_time") + params,
    )
    "finance" -> ChannelResolution(
        Channels.jobs,
        mapOf("direction" to "offer", "position_group" to "office") + params,
    )
    "translation" -> ChannelResolution(
        Channels.jobs,
        mapOf("direction" to "offer", "position" to "翻译") + params,
    )
    "secondhand" -> ChannelResolution(Channels.secondhand, params)
    "housing" -> ChannelResolution(Channels.housingAll, params)
    "used-homes" -> ChannelResolution(Channels.usedHomes, params)
    "business-transfer" -> ChannelResolution(Channels.transfer, params)

    "cn-hiring" -> ChannelResolution(
        Channels.jobs,
        mapOf("direction" to "offer", "company_type" to "cn_company") + params,
    )
    "rent" -> ChannelResolution(Channels.rent, params)
    "used-cars" -> ChannelResolution(
        Channels.secondhand,
        mapOf("item_group" to "vehicles") + params,
    )
    "truck" -> ChannelResolution(
        Channels.services,
        mapOf("service_group" to "moving") + params,
    )

    "buying", "supply", "cargo" -> ChannelResolution(Channels.cargo, params)
    "shops" -> ChannelResolution(
        Channels.housingAll,
        mapOf("cats" to "shop,office,commercial-building,warehouse") + params,
    )
    "services" -> ChannelResolution(Channels.services, params)

    else -> null
}
