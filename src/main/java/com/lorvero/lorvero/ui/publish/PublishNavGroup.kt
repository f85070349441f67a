package com.lorvero.lorvero.ui.publish

/** 功能导航：按分组展示 */
data class PublishNavGroup(val title: String, val items: List<PublishNavItem>)
