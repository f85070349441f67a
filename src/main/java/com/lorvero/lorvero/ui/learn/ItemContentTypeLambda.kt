/*
 * Supplies a null content type for every LearnComment list item.
 */
package com.lorvero.lorvero.ui.learn

private val ItemContentTypeLambda: (LearnComment) -> Any? = { null }
