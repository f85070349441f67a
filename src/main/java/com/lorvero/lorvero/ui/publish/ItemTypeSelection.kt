package com.lorvero.lorvero.ui.publish

/**
 * 表单上下文的 (typeName, typeId, typeSlug, typeGroupSlug) 一组。
 */
data class ItemTypeSelection(
    val name: String,
    val id: Int,
    val slug: String,
    val groupSlug: String
)
