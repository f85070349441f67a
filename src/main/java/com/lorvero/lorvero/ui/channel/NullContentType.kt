/*
 * Gives every item a null content type, so all share one.
 */
package com.lorvero.lorvero.ui.channel

internal val NullContentType: (Any?) -> Any? = { null }
