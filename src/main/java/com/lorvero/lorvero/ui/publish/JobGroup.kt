/*
 * Immutable value holding a slug, a display label and its string items.
 */
package com.lorvero.lorvero.ui.publish

data class JobGroup(val slug: String, val label: String, val items: List<String>)
