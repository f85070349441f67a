/*
 * Value holding a category id, an optional parent id and a name.
 */
package com.lorvero.lorvero.ui.publish

data class ProductCategory(val id: Int, val parentId: Int?, val name: String)
