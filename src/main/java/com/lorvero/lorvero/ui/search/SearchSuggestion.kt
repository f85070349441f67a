/*
 * Immutable value for one suggestion: its kind, a numeric id, display text and an optional sub
 * string.
 */
package com.lorvero.lorvero.ui.search

data class SearchSuggestion(val kind: String, val id: Int, val text: String, val sub: String?)
