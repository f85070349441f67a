/*
 * One navigation entry: label, optional colour or icons, scene and direction.
 */
package com.lorvero.lorvero.ui.publish

data class PublishNavItem(val label: String, val color: String?, val icon: String?, val iconUrl: String?, val scene: String, val direction: String)
