/*
 * Defines an internal exception type whose exception message is the text passed in.
 */
package com.lorvero.lorvero.ui.circle

internal class ApiMessage(val msg: String) : Exception(msg)
