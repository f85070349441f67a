package com.lorvero.lorvero.ui.profile

/**
 * 列表中的一项：类型、id、标题，以及可选的图片、价格、附加信息和状态标签。
 */
internal data class ListedItem(
    val type: String,
    val id: String,
    val title: String,
    val imageUrl: String?,
    val price: String?,
    val meta: String?,
    val statusLabel: String?
) {
    /** [id] 中最后一个 '-' 之后的数字；不是数字时为 null。 */
    val numericId: Int?
        get() = id.substringAfterLast('-').toIntOrNull()
}
