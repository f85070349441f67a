package com.lorvero.lorvero.ui.learn

/** 一个音节的范围 [start, end) 及是否重读。 */
internal data class SylRange(val start: Int, val end: Int, val stressed: Boolean)
