/*
 * Brand record whose displayName appends nameZh unless it's null, empty or identical to name.
 */
package com.lorvero.lorvero.ui.publish

data class Brand(
    val id: Int,
    val itemTypeId: Int,
    val name: String,
    val nameZh: String?
) {
    val displayName: String get() = if (nameZh.isNullOrEmpty() || nameZh == name) name else "$name $nameZh"
}
