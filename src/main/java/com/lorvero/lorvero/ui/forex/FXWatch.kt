/*
 * Pairs a base currency code with a quote currency code as one value.
 */
package com.lorvero.lorvero.ui.forex

data class FXWatch(val baseCode: String, val quoteCode: String)
