package com.lorvero.lorvero.ui.detail

/** One row of the attribute table, e.g. 面积 / 80㎡. */
data class DetailAttr(val label: String, val value: String)
