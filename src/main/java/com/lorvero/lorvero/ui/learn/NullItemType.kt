/*
 * Maps any value to a null item type.
 */
package com.lorvero.lorvero.ui.learn

private val NullItemType: (Any?) -> Any? = { null }
