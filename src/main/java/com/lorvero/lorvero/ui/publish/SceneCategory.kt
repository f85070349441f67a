/*
 * One category of a scene, built by PublishScene.parse.
 */
package com.lorvero.lorvero.ui.publish

data class SceneCategory(val id: Int, val slug: String, val name: String)
