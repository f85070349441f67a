/*
 * Item type with its slug, name and child sub-types.
 */
package com.lorvero.lorvero.ui.publish

data class ItemType(
    val id: Int,
    val slug: String,
    val name: String,
    val children: List<ItemTypeChild>
)
