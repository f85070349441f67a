/*
 * Returns null for any item, so no content type is given.
 */
package com.lorvero.lorvero.ui.forex

@Suppress("FunctionName")
private fun PostCardItemContentType(p: Any?): Nothing? = null
