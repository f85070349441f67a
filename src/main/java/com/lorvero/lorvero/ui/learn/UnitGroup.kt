package com.lorvero.lorvero.ui.learn

/** 一组单元及其标题(标题可为空)。 */
private data class UnitGroup(val title: String?, val units: List<LearnUnit>)
