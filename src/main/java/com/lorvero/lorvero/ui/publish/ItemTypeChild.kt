/*
 * Child sub-type of an ItemType, with id, slug and name.
 */
package com.lorvero.lorvero.ui.publish

data class ItemTypeChild(
    val id: Int,
    val slug: String,
    val name: String
)
