/*
 * A value-compared pair of a String t and a Double v.
 */
package com.lorvero.lorvero.ui.forex

data class FXPoint(val t: String, val v: Double)
