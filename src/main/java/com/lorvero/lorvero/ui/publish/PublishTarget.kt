/*
 * Pairs a scene with a chosen direction and an optional item type.
 */
package com.lorvero.lorvero.ui.publish

data class PublishTarget(
    val scene: PublishScene,
    val direction: String,
    val itemType: ItemTypeSelection? = null,
)
