package com.lorvero.lorvero.ui.auth

/**
 * One section of a document: an optional [heading], paragraphs in [body] and
 * bullet points in [bullets].
 */
data class DocSection(
    val heading: String? = null,
    val body: List<String> = emptyList(),
    val bullets: List<String> = emptyList(),
)
